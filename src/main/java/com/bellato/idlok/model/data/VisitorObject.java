/*
 * Holds a visitor's identity and contact fields from a JSON object and builds a display name from
 * the name parts.
 */
package com.bellato.idlok.model.data;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorObject {

    public String UUID;
    public String LastName;
    public String FirstName;
    public String MiddleName;
    public String PhoneNumber;
    public String Email;

    public VisitorObject() {

    }

    /**
     * A null jso leaves every field null; otherwise each missing key becomes an empty string, and
     * userEmail fills Email.
     */
    public VisitorObject(JSONObject jso) throws JSONException {
        if (jso != null) {
            UUID = jso.optString("UUID", "");
            LastName = jso.optString("lastName", "");
            FirstName = jso.optString("firstName", "");
            MiddleName = jso.optString("middleName", "");
            PhoneNumber = jso.optString("phoneNumber", "");
            Email = jso.optString("userEmail", "");
        }
    }

    /**
     * Appends first, middle and last names in that order, adding a space only between non-empty
     * parts; "", "J", "Doe" gives "J Doe".
     */
    public String getFullName() {

        StringBuilder result = new StringBuilder();

        if (FirstName != null && FirstName.length() > 0) {
            result.append(FirstName);
        }

        if (MiddleName != null && MiddleName.length() > 0) {
            if (result.length() > 0) {
                result.append(" ");
            }
            result.append(MiddleName);
        }

        if (LastName != null && LastName.length() > 0) {
            if (result.length() > 0) {
                result.append(" ");
            }
            result.append(LastName);
        }

        return (result.toString());
    }

}
