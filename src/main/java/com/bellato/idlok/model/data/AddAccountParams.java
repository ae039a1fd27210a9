/*
 * Parses an account-setup JSON string into public fields. Absent text keys become empty strings.
 * The date of birth becomes a Date, or null when it is absent, is the text null in any letter
 * case, or is not in yyyy-MM-dd form.
 */
package com.bellato.idlok.model.data;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAccountParams {
    public String Secret = null;
    public String PAK = null;
    public String UIN = null;
    public String Phone = null;
    public Date DateOfBirth = null;

    /**
     * Malformed JSON makes the JSONObject constructor throw JSONException. A bad date never
     * throws, because its parse failure is caught below.
     */
    public AddAccountParams(String json) throws JSONException, ParseException {
        JSONObject jso = new JSONObject(json);
        String dateOfBirthstr = null;
        Secret = jso.optString("secretQuestion", "");
        PAK = jso.optString("preRegPAK", "");
        UIN = jso.optString("preRegUIN", "");
        Phone = jso.optString("userPhoneNumber", "");

        // The null fallback here, unlike the empty-string fallbacks above, lets a missing key take
        // the null branch.
        dateOfBirthstr = jso.optString("DateOfBirth", null);
        if (dateOfBirthstr == null || dateOfBirthstr.toLowerCase().equals("null")) {
            DateOfBirth = null;
        } else {
            try {
                DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
                DateOfBirth = sdf.parse(dateOfBirthstr);
            } catch (Exception ex) {
                DateOfBirth = null;
            }
        }
    }
}
