/*
 * Parses the reply to an account-creation request. The base class reads Result, Status and Info,
 * and the three extra string fields are read from the same JSON text only when Result is OK.
 */
package com.bellato.idlok.model.responses;

import com.bellato.idlok.model.responses.dooraccess.BaseDoorResponse;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateUserAccountResponse extends BaseDoorResponse {

    private static final String CreateUserAccountResponseUinIdComplete = "uinIdComplete";
    private static final String CreateUserAccountResponseUUID = "UUID";
    private static final String CreateUserAccountResponseAccountIdComplete = "accountIdComplete";

    public String uinIdComplete;
    public String UUID;
    public String accountIdComplete;

    public CreateUserAccountResponse(String jsonString) throws JSONException, ParseException {
        super(jsonString);

        // On a failed reply the three fields stay null rather than empty. On a successful one, a
        // missing key yields an empty string.
        if (isSuccess()) {
            JSONObject obj = new JSONObject(jsonString);

            uinIdComplete = obj.optString(CreateUserAccountResponseUinIdComplete, "");
            UUID = obj.optString(CreateUserAccountResponseUUID, "");
            accountIdComplete = obj.optString(CreateUserAccountResponseAccountIdComplete, "");
        }
    }
}
