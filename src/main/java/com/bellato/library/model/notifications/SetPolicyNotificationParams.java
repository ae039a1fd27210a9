/*
 * Parses a set-policy notification: after the base header it reads a UIN, a policy name and a
 * count of policy rules.
 */
package com.bellato.library.model.notifications;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class SetPolicyNotificationParams extends BaseNotificationParams {

    private static final String ConfirmationNotificationParamsUIN = "UIN";
    private static final String ConfirmationNotificationParamsPolicyName = "PolicyName";
    private static final String ConfirmationNotificationParamsPolicyRulesCount = "PolicyRulesCount";

    public String UIN;
    public String PolicyName;
    public long PolicyRulesCount;

    public SetPolicyNotificationParams() { /* required */ }

    public SetPolicyNotificationParams(String json) throws JSONException, ParseException {
        super(json);
    }

    protected void readFromJSON(JSONObject json) throws JSONException, ParseException {
        super.readFromJSON(json);

        // Absent strings become "" here, since optString is called without a fallback.
        UIN = json.optString(ConfirmationNotificationParamsUIN);
        PolicyName = json.optString(ConfirmationNotificationParamsPolicyName);
        // A missing or non-numeric count becomes 0; a numeric string such as "3" is converted to
        // 3.
        PolicyRulesCount = json.optLong(ConfirmationNotificationParamsPolicyRulesCount, 0);
    }
}
