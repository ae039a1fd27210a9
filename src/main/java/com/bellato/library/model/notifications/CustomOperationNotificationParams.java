/*
 * Parses a custom-operation notification: after the base header it reads customer and account
 * strings, a CustomData list of key/value pairs and a Form object holding title, message, info1-3,
 * success and failure texts. Each form text that matches a CustomData key is replaced by that
 * key's value, so the map must be complete before the Form is read.
 */
package com.bellato.library.model.notifications;

import android.util.ArrayMap;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomOperationNotificationParams extends BaseNotificationParams {

    private static final String CustomOperationNotificationParamsCustomer = "Customer";
    private static final String CustomOperationNotificationParamsAccount = "Account";
    private static final String CustomOperationNotificationParamsCustomData = "CustomData";
    private static final String CustomOperationNotificationParamsCustomDataKey = "key";
    private static final String CustomOperationNotificationParamsCustomDataValue = "value";
    private static final String CustomOperationNotificationParamsForm = "Form";
    private static final String CustomOperationNotificationParamsFormTitle = "title";
    private static final String CustomOperationNotificationParamsFormMessage = "message";
    private static final String CustomOperationNotificationParamsFormInfo1 = "info1";
    private static final String CustomOperationNotificationParamsFormInfo2 = "info2";
    private static final String CustomOperationNotificationParamsFormInfo3 = "info3";
    private static final String CustomOperationNotificationParamsFormSuccess = "success";
    private static final String CustomOperationNotificationParamsFormFailure = "failure";

    /**
     * A Subtype value exposed for comparison with the parsed Subtype field.
     */
    public static final String SubtypeVerifyIdentity = "VerifyIdentity";

    public String Customer;
    public String Account;
    /**
     * Holds only pairs whose key and value are both present.
     */
    public ArrayMap<String, String> CustomData;
    public String Title;
    public String Message;
    public String Info1;
    public String Info2;
    public String Info3;
    public String Success;
    public String Failure;

    public CustomOperationNotificationParams() { /* required */ }

    public CustomOperationNotificationParams(String json) throws JSONException, ParseException {
        super(json);
    }

    protected void readFromJSON(JSONObject json) throws JSONException, ParseException {
        super.readFromJSON(json);

        // A new map is made for each parse, and it must exist before the Form lookups below read
        // it.
        CustomData = new ArrayMap<>();

        Customer = json.optString(CustomOperationNotificationParamsCustomer, "");
        Account = json.optString(CustomOperationNotificationParamsAccount, "");

        JSONArray jsonArr = json.optJSONArray(CustomOperationNotificationParamsCustomData);
        if (jsonArr != null) {
            for (int i = 0; i < jsonArr.length(); i++) {
                // Array entries that are not JSON objects are skipped.
                JSONObject jsonObj = jsonArr.optJSONObject(i);
                if (jsonObj != null) {
                    // NOTE: a key or value given as the text "null" is treated as not existing
                    String key = jsonObj.optString(CustomOperationNotificationParamsCustomDataKey, null);
                    String value = jsonObj.optString(CustomOperationNotificationParamsCustomDataValue, null);
                    // The "null" test ignores case, so "NULL" or "Null" is dropped too.
                    if (key != null && !key.toLowerCase().equals("null") &&
                        value != null && !value.toLowerCase().equals("null")) {
                        // A repeated key replaces the earlier value, so the last pair with that
                        // key wins.
                        CustomData.put(key, value);
                    }
                }
            }
        }

        // Form is taken as text, so it may arrive either as a nested object or as a string holding
        // JSON. Either way the text is parsed again below, and text that is not a JSON object
        // throws JSONException.
        String formStr = json.optString(CustomOperationNotificationParamsForm, "");

        // An absent Form gives "" and takes the else branch.
        if (formStr.length() > 0) {
            JSONObject jsonForm = new JSONObject(formStr);

            if (jsonForm != null) {
                // The lookup is exact and case-sensitive: with CustomData {"t1": "Confirm
                // payment"}, a title of "t1" becomes "Confirm payment", while "T1" or "Hello"
                // stays as written.
                Title = jsonForm.optString(CustomOperationNotificationParamsFormTitle, "");
                if (Title.length() > 0) {
                    String titleCustomData = CustomData.get(Title);
                    if (titleCustomData != null)
                        Title = titleCustomData;
                }
                // An empty text stays "" and no lookup is tried.
                Message = jsonForm.optString(CustomOperationNotificationParamsFormMessage, "");
                if (Message.length() > 0) {
                    String messageCustomData = CustomData.get(Message);
                    if (messageCustomData != null)
                        Message = messageCustomData;
                }
                Info1 = jsonForm.optString(CustomOperationNotificationParamsFormInfo1, "");
                if (Info1.length() > 0) {
                    String info1CustomData = CustomData.get(Info1);
                    if (info1CustomData != null)
                        Info1 = info1CustomData;
                }
                Info2 = jsonForm.optString(CustomOperationNotificationParamsFormInfo2, "");
                if (Info2.length() > 0) {
                    String info2CustomData = CustomData.get(Info2);
                    if (info2CustomData != null)
                        Info2 = info2CustomData;
                }
                Info3 = jsonForm.optString(CustomOperationNotificationParamsFormInfo3, "");
                if (Info3.length() > 0) {
                    String info3CustomData = CustomData.get(Info3);
                    if (info3CustomData != null)
                        Info3 = info3CustomData;
                }
                // Success and Failure follow the same key-or-literal rule as the texts above.
                Success = jsonForm.optString(CustomOperationNotificationParamsFormSuccess, "");
                if (Success.length() > 0) {
                    String successCustomData = CustomData.get(Success);
                    if (successCustomData != null)
                        Success = successCustomData;
                }
                Failure = jsonForm.optString(CustomOperationNotificationParamsFormFailure, "");
                if (Failure.length() > 0) {
                    String failureCustomData = CustomData.get(Failure);
                    if (failureCustomData != null)
                        Failure = failureCustomData;
                }
            }
        } else {
            // Without a Form every display text is set to "" rather than left null. This matches
            // the Form branch, where optString also yields "" for an absent text.
            Title = "";
            Message = "";
            Info1 = "";
            Info2 = "";
            Info3 = "";
            Success = "";
            Failure = "";
        }
    }
}
