/*
 * Parses a transaction notification: after the base header it keeps customer, account and Form as
 * raw text, then scans the CustomData list for the currency, amount and merchant. Form is stored
 * unparsed here.
 */
package com.bellato.library.model.notifications;

import java.math.BigDecimal;
import java.text.ParseException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionNotificationParams extends BaseNotificationParams {

    public String Customer;
    public String Account;
    /**
     * Stays null when CustomData has no Amount entry; a matching entry without a value gives 0.
     */
    public BigDecimal Amount;
    public String Currency;
    public String Merchant;

    public String Form;

    public TransactionNotificationParams() { /* required */ }

    public TransactionNotificationParams(String json) throws JSONException, ParseException {
        super(json);
    }

    protected void readFromJSON(JSONObject json) throws JSONException, ParseException {
        super.readFromJSON(json);

        Customer = json.optString("Customer");
        Account = json.optString("Account");

        Form = json.optString("Form");

        JSONArray customData = json.optJSONArray("CustomData");
        if (customData != null) {
            for (int i = 0; i < customData.length(); i++) {
                JSONObject customDataObject = customData.optJSONObject(i);
                String cdKey = customDataObject.optString("key");

                // Keys match ignoring case, other keys are ignored, and a repeated key overwrites
                // the earlier value. For example, [{"key":"amount","value":"19.99"}] sets Amount
                // to 19.99.
                if (cdKey.equalsIgnoreCase("Currency")) {
                    Currency = customDataObject.optString("value");
                } else if (cdKey.equalsIgnoreCase("Amount")) {
                    Amount = new BigDecimal(customDataObject.optString("value", "0"));
                } else if (cdKey.equalsIgnoreCase("Merchant")) {
                    Merchant = customDataObject.optString("value", "");
                }
            }
        }
    }
}
