/*
 * Holds one policy rule: an action code, a limit amount, and whether pre-authorization is allowed.
 * It is read from and written to JSON.
 */
package com.bellato.library.model.objects;

import android.util.JsonWriter;

import com.bellato.library.util.Util;

import java.io.IOException;
import java.math.BigDecimal;

import org.json.JSONException;
import org.json.JSONObject;

public class RuleObject {
    private static final String RuleObjectAction = "Action";
    private static final String RuleObjectLimitAmount = "LimitAmount";
    private static final String RuleObjectIsPreAuthorizationAllowed = "IsPreAuthorizationAllowed";

    public static final int kRejectAction = 0;
    public static final int kAcceptAction = 1;
    public static final int kAuthorizeAction = 2;

    public int Action;
    public BigDecimal LimitAmount;
    public boolean IsPreAuthorizationAllowed;

    /**
     * The default constructor sets the reject action and a limit of -1, while the JSON constructor
     * gives a missing limit the value 0.
     */
    public RuleObject() {
        Action = kRejectAction;
        LimitAmount = new BigDecimal(-1);
    }

    public RuleObject(JSONObject json) throws JSONException {
        // With no fallback given, optInt yields 0, which is kRejectAction, when the key is absent
        // or not numeric.
        Action = json.optInt(RuleObjectAction);
        // A missing limit becomes "0", but non-numeric text such as "null" makes the BigDecimal
        // constructor throw NumberFormatException.
        LimitAmount = new BigDecimal(json.optString(RuleObjectLimitAmount, "0"));
        IsPreAuthorizationAllowed = json.optBoolean(RuleObjectIsPreAuthorizationAllowed, false);
    }

    /**
     * Writes a complete object containing all three keys, with the limit passed through Util's
     * decimal formatter.
     */
    public void writeToJSON(JsonWriter json) throws IOException {
        json.beginObject();
        json.name(RuleObjectAction).value(Action);
        json.name(RuleObjectLimitAmount).value(Util.formatDecimalToJSON(LimitAmount));
        json.name(RuleObjectIsPreAuthorizationAllowed).value(IsPreAuthorizationAllowed);
        json.endObject();
    }
}
