/*
 * Parses an information notification: after the base header it reads customer and account strings
 * and builds a CustomData map from the key/value list. It then reads a Form whose title, message
 * and info1-3 texts are replaced by the matching CustomData value when one exists. The map is
 * filled first because every form lookup depends on it.
 */
package com.bellato.library.model.notifications;

import android.util.ArrayMap;

import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationNotificationParams extends BaseNotificationParams {

    private static final String InformationNotificationParamsCustomer = "Customer";
    private static final String InformationNotificationParamsAccount = "Account";
    private static final String InformationNotificationParamsCustomData = "CustomData";
    private static final String InformationNotificationParamsCustomDataKey = "key";
    private static final String InformationNotificationParamsCustomDataValue = "value";
    private static final String InformationNotificationParamsForm = "Form";
    private static final String InformationNotificationParamsFormTitle = "title";
    private static final String InformationNotificationParamsFormMessage = "message";
    private static final String InformationNotificationParamsFormInfo1 = "info1";
    private static final String InformationNotificationParamsFormInfo2 = "info2";
    private static final String InformationNotificationParamsFormInfo3 = "info3";

    public String Customer;
    public String Account;
    /**
     * Holds only pairs whose key and value are both present and not the text "null" in any letter
     * case; a repeated key keeps the last value.
     */
    public ArrayMap<String, String> CustomData;
    public String Title;
    public String Message;
    public String Info1;
    public String Info2;
    public String Info3;

    public InformationNotificationParams() { /* required */ }

    public InformationNotificationParams(String json) throws JSONException, ParseException {
        super(json);
    }

    protected void readFromJSON(JSONObject json) throws JSONException, ParseException {
        super.readFromJSON(json);

        // A new map is made for each parse, before the Form lookups below read it.
        CustomData = new ArrayMap<>();

        Customer = json.optString(InformationNotificationParamsCustomer, "");
        Account = json.optString(InformationNotificationParamsAccount, "");

        JSONArray jsonArr = json.optJSONArray(InformationNotificationParamsCustomData);
        if (jsonArr != null) {
            for (int i = 0; i < jsonArr.length(); i++) {
                // Entries that are not JSON objects are skipped.
                JSONObject jsonObj = jsonArr.optJSONObject(i);
                if (jsonObj != null) {
                    // NOTE: a key or value given as the text "null" is treated as not existing
                    String key = jsonObj.optString(InformationNotificationParamsCustomDataKey, null);
                    String value = jsonObj.optString(InformationNotificationParamsCustomDataValue, null);
                    if (key != null && !key.toLowerCase().equals("null") &&
                            value != null && !value.toLowerCase().equals("null")) {
                        CustomData.put(key, value);
                    }
                }
            }
        }

        // Form is taken as text, so a nested object and a string holding JSON both work, but text
        // that is not a JSON object makes the constructor below throw JSONException. An absent
        // Form gives "" and takes the else branch.
        String formStr = json.optString(InformationNotificationParamsForm, "");
        if (formStr.length() > 0) {
            JSONObject jsonForm = new JSONObject(formStr);

            if (jsonForm != null) {
                // Each text is either a CustomData key or a literal: with CustomData {"t":
                // "Balance updated"}, a title "t" becomes "Balance updated", while "Welcome" stays
                // as written because no such key exists.
                Title = jsonForm.optString(InformationNotificationParamsFormTitle, "");
                // An empty text is kept as "" without a lookup.
                if (Title.length() > 0) {
                    String titleCustomData = CustomData.get(Title);
                    if (titleCustomData != null)
                        Title = titleCustomData;
                }
                Message = jsonForm.optString(InformationNotificationParamsFormMessage, "");
                if (Message.length() > 0) {
                    String messageCustomData = CustomData.get(Message);
                    if (messageCustomData != null)
                        Message = messageCustomData;
                }
                Info1 = jsonForm.optString(InformationNotificationParamsFormInfo1, "");
                if (Info1.length() > 0) {
                    String info1CustomData = CustomData.get(Info1);
                    if (info1CustomData != null)
                        Info1 = info1CustomData;
                }
                Info2 = jsonForm.optString(InformationNotificationParamsFormInfo2, "");
                if (Info2.length() > 0) {
                    String info2CustomData = CustomData.get(Info2);
                    if (info2CustomData != null)
                        Info2 = info2CustomData;
                }
                Info3 = jsonForm.optString(InformationNotificationParamsFormInfo3, "");
                if (Info3.length() > 0) {
                    String info3CustomData = CustomData.get(Info3);
                    if (info3CustomData != null)
                        Info3 = info3CustomData;
                }
            }
        } else {
            // With no Form all display texts become "" rather than null, matching the defaults
            // optString gives when a Form lacks one of them.
            Title = "";
            Message = "";
            Info1 = "";
            Info2 = "";
            Info3 = "";
        }
    }
}
