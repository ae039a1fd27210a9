/*
 * Adds account details to the shared notification header: readFromJSON lets the base class fill
 * Id, Type, Time and the rest, then reads the account UIN, account name, customer name and a
 * numeric user type.
 */
package com.bellato.library.model.notifications;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class AddAccountNotificationParams extends BaseNotificationParams {

    public String AccountName;
    public String CustomerName;
    public String AccountUIN;
    public int UserType;

    public AddAccountNotificationParams() { /* required */ }

    public AddAccountNotificationParams(String json) throws JSONException, ParseException {
        super(json);
    }

    protected void readFromJSON(JSONObject json) throws JSONException, ParseException {
        super.readFromJSON(json);
        AccountUIN = json.optString("AccountUIN", "");
        AccountName = json.optString("AccountName", "");
        CustomerName = json.optString("CustomerName", "");
        // A missing or non-numeric UserType becomes 0, and each absent string becomes "".
        UserType = json.optInt("UserType", 0);
    }
}
