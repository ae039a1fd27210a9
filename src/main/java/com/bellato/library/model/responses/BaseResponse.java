/*
 * Parses the common envelope of a server response and keeps the raw text in json so subclasses can
 * reread it. Result and the three integer confirmation fields are required and throw JSONException
 * when absent. OperationId, ErrorId and Error default to empty strings, and Info defaults to null.
 */
package com.bellato.library.model.responses;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base RESPONSE
 */
public class BaseResponse {
    public static final int None = 0;
    public static final int OTP = 1;
    public static final int PKI = 2;

    public int Result;
    public String OperationId;
    public String ErrorId;
    private String mError;
    public JSONObject Info;
    public int ErrorAttemptsLeft;
    public int ConfirmationType;
    public int ConfirmationTimeout;
    public String json;

    public BaseResponse(String responseString) throws JSONException {
        json = responseString;
        JSONObject response = new JSONObject(responseString);
        Result = response.getInt("Result");
        OperationId = response.optString("OperationId", "");
        ErrorId = response.optString("ErrorId", "").trim();
        mError = response.optString("Error", "");
        ErrorAttemptsLeft = response.getInt("ErrorAttemptsLeft");
        ConfirmationType = response.getInt("ConfirmationType");
        ConfirmationTimeout = response.getInt("ConfirmationTimeout");
        Info = response.optJSONObject("Info");
    }

    public String Error() {
        // Every occurrence of the substring SSN in the server message is shown as Secret Phrase.
        return mError.replace("SSN", "Secret Phrase");
    }
}
