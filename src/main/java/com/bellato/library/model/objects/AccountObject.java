/*
 * Builds an account record from a server JSON object. Scalar keys are read with defaults, the
 * currency code is resolved to a java.util.Currency, and a nested policy object is handed to
 * PolicyObject. The transaction and custom-operation lists start empty so that other code can fill
 * them.
 */
package com.bellato.library.model.objects;

import java.util.ArrayList;
import java.util.Currency;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountObject {
    private static final String AccountObjectUIN = "UIN";
    private static final String AccountObjectName = "Name";
    private static final String AccountObjectUserType = "UserType";
    private static final String AccountObjectEnabled = "Enabled";
    private static final String AccountObjectCustom = "Custom";
    private static final String AccountObjectExternal = "External";
    private static final String AccountObjectCustomerName = "CustomerName";
    private static final String AccountObjectApplicationId = "ApplicationId";
    private static final String AccountObjectCurrency = "Currency";
    private static final String AccountObjectPolicy = "Policy";

    public String UIN;
    public String Name;
    public int UserType;
    public boolean Enabled;
    public boolean Custom;
    public boolean External;
    public String CustomerName;
    public String ApplicationId;
    public Currency Currency;
    /**
     * HasDoors and DoorURL are not read by the JSON constructor, so they stay false and null
     * unless they are set elsewhere.
     */
    public boolean HasDoors;
    public String DoorURL;

    public PolicyObject Policy;
    public ArrayList<TransactionHistoryObject> Transactions;
    public ArrayList<CustomOperationObject> CustomOperations;

    public AccountObject() {

    }

    public AccountObject(JSONObject json) throws JSONException {
        UIN = json.optString(AccountObjectUIN, "");
        Name = json.optString(AccountObjectName, "");
        UserType = json.optInt(AccountObjectUserType, 0);
        // Enabled defaults to true when the key is absent, while Custom and External default to
        // false.
        Enabled = json.optBoolean(AccountObjectEnabled, true);
        Custom = json.optBoolean(AccountObjectCustom, false);
        External = json.optBoolean(AccountObjectExternal, false);
        CustomerName = json.optString(AccountObjectCustomerName, "");
        ApplicationId = json.optString(AccountObjectApplicationId, "");
        Currency = null;
        // The null fallback makes a missing key skip the lookup. Currency.getInstance throws for
        // anything that is not a known ISO 4217 code, such as "XYZ" or the text "null", and the
        // catch turns that into a null Currency instead of failing the whole account.
        String CurrencyString = json.optString(AccountObjectCurrency, null);
        if (CurrencyString != null) {
            try {
                Currency = java.util.Currency.getInstance(CurrencyString);
            }
            catch (Exception ex) {
                Currency = null;
            }
        }
        // Policy stays null when the key is missing or is not an object. A policy that has no
        // Rules array throws JSONException from PolicyObject, which aborts this constructor.
        JSONObject jsonPolicy = json.optJSONObject(AccountObjectPolicy);
        if (jsonPolicy != null) {
            Policy = new PolicyObject(jsonPolicy);
        }

        // not required
        Transactions = new ArrayList<>();
        CustomOperations = new ArrayList<>();
    }
}
