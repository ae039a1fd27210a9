/*
 * Reads the last status of a door transaction, the TransactionLastStatus value, once the base
 * class reports Result OK.
 */
package com.bellato.idlok.model.responses.dooraccess;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class GetDoorTransactionStatusResponse extends BaseDoorResponse {
    private static final String StatusResponseTransactionLastStatus = "TransactionLastStatus";

    public String LastStatus;

    public GetDoorTransactionStatusResponse(String jsonString) throws JSONException, ParseException {
        super(jsonString);

        // When Result is not OK, LastStatus stays null; when it is OK but the key is missing,
        // LastStatus is an empty string.
        if (isSuccess()) {
            JSONObject obj = new JSONObject(jsonString);

            LastStatus = obj.optString(StatusResponseTransactionLastStatus, "");
        }
    }
}
