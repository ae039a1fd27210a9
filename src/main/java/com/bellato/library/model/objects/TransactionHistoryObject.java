/*
 * Describes one transaction history entry read from server JSON. Text fields equal to "null" are
 * left null, and optional custom key/value pairs are collected. A merchant of the form
 * prefix;value;name with a known prefix is split into a Custom number, the Custom1 value and a
 * plain merchant name. The object can pass through a Parcel, but only some of its fields travel
 * that way.
 */
package com.bellato.library.model.objects;

import android.os.Parcel;
import android.os.Parcelable;

import com.bellato.library.util.KeyValueObject;
import com.bellato.library.util.Util;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TransactionHistoryObject implements Parcelable {
    private static final String TransactionHistoryId = "Id";
    private static final String TransactionHistoryAccountUIN = "AccountUIN";
    private static final String TransactionHistoryAmount = "Amount";
    private static final String TransactionHistoryCurrency = "Currency";
    private static final String TransactionHistoryMerchant = "Merchant";
    private static final String TransactionHistoryResult = "Result";
    private static final String TransactionHistoryStatus = "Status";
    private static final String TransactionHistoryTime = "Time";
    private static final String TransactionHistoryType = "Type";
    private static final String TransactionHistoryCustomData = "CustomData";
    private static final String TransactionHistoryCustomDataKey = "key";
    private static final String TransactionHistoryCustomDataValue = "value";
    private static final String TransactionHistoryIsNotification = "IsNotification";
    private static final String TransactionHistoryCustomerName = "CustomerName";

    private static final String TransactionNotificationParamsCustom1 = "ESC1";
    private static final String TransactionNotificationParamsCustom2 = "ESC2";
    private static final String TransactionNotificationParamsCustom3 = "ESC3";
    private static final String TransactionNotificationParamsCustom4 = "ESC4";
    private static final String TransactionNotificationParamsCustom5 = "ESC5";
    private static final String TransactionNotificationParamsCustom6 = "ESC6";

    public String Id;
    public String AccountUIN;
    public BigDecimal Amount;
    public String Currency;
    public String Merchant;
    public String Result;
    public int Status;
    public Date Time;
    public String Type;
    public boolean IsNotification;
    public String CustomerName;

    public AccountObject Account;
    /**
     * Only the JSON constructor fills this list; the Parcel constructor leaves it null.
     */
    public ArrayList<KeyValueObject> CustomData;
    /**
     * 0 means no recognized prefix; the values 1 to 6 match the six notification prefixes.
     */
    public int Custom;
    public String Custom1;

    /**
     * There is no no-argument constructor, so instances come only from JSON or from a Parcel.
     */
    public TransactionHistoryObject(JSONObject json) throws JSONException, ParseException {
        CustomData = new ArrayList<>();
        AccountUIN = json.optString(TransactionHistoryAccountUIN, "");
        Id = json.optString(TransactionHistoryId, "");
        Currency = json.optString(TransactionHistoryCurrency, "");
        // A missing amount falls back to "0" and gives zero, while the text "null" leaves Amount
        // null. Other non-numeric text throws NumberFormatException.
        String strAmount = json.optString(TransactionHistoryAmount, "0");
        if ( (strAmount != null) && (!strAmount.toLowerCase().equals("null")) ) {
            Amount = new BigDecimal(strAmount);
        }
        // With an empty fallback, a missing merchant becomes "", while the text "null" leaves
        // Merchant null, which also skips the prefix parsing below.
        String strMerchant = json.optString(TransactionHistoryMerchant, "");
        if ( (strMerchant != null) && (!strMerchant.toLowerCase().equals("null")) ) {
            Merchant = strMerchant;
        }
        Status = json.optInt(TransactionHistoryStatus, 0);
        Result = json.optString(TransactionHistoryResult, "");
        // A Time that the shared date format cannot read throws ParseException and aborts the
        // whole entry.
        String strDate = json.optString(TransactionHistoryTime, null);
        if ( (strDate != null) && (!strDate.toLowerCase().equals("null")) ) {
            DateFormat format = Util.getDateFormatToRequestUrl();
            Time = format.parse(strDate);
        }
        else {
            Time = null;
        }
        String strType = json.optString(TransactionHistoryType, "");
        if ( (strType != null) && (!strType.toLowerCase().equals("null")) ) {
            Type = strType;
        }
        IsNotification = json.optBoolean(TransactionHistoryIsNotification, false);
        String strCustomerName = json.optString(TransactionHistoryCustomerName, "");
        if ( (strCustomerName != null) && (!strCustomerName.toLowerCase().equals("null")) ) {
            CustomerName = strCustomerName;
        }

        // not required
        JSONArray jsonCustomData = json.optJSONArray(TransactionHistoryCustomData);
        if (jsonCustomData != null) {
            for (int i = 0; i < jsonCustomData.length(); i++) {
                JSONObject jsonObject = jsonCustomData.optJSONObject(i);
                if (jsonObject != null) {
                    String strKey = jsonObject.optString(TransactionHistoryCustomDataKey, null);
                    String strValue = jsonObject.optString(TransactionHistoryCustomDataValue, null);
                    // A pair is kept only when both key and value are present and not "null"; for
                    // example, {"key":"a"} with no value is dropped.
                    if ( (strKey != null) && (!strKey.toLowerCase().equals("null")) &&
                         (strValue != null) && (!strValue.toLowerCase().equals("null")) ) {
                        CustomData.add(new KeyValueObject(strKey, strValue));
                    }
                }
            }
        }

        // parse "ESCn;custom;merchant" notification merchants
        Custom = 0;
        if (Merchant != null) {
            // The limit -1 stops split from discarding a trailing empty field: "ESC1;7;" gives
            // ["ESC1", "7", ""], three parts, and "ESC2;7;Shop" leaves Merchant as "Shop".
            String[] parts = Merchant.split(";", -1);
            // Any other part count leaves the merchant unchanged: "Shop" and "A;B" have fewer than
            // three parts, and "A;B;C;D" has four.
            if (parts.length == 3) {
                String prefix = parts[0];
                // Custom1 is set for every three-part merchant, even when the prefix matches none
                // of the six. For example, "XYZ;5;Shop" gives Custom 0 and Custom1 "5", and
                // Merchant stays "XYZ;5;Shop".
                Custom1 = parts[1];
                // Prefixes are compared ignoring case, so "esc3;42;Cafe" gives Custom 3, Custom1
                // "42" and Merchant "Cafe".
                if (prefix.equalsIgnoreCase(TransactionNotificationParamsCustom1)) {
                    Custom = 1;
                    Merchant = parts[2];
                }
                else if (prefix.equalsIgnoreCase(TransactionNotificationParamsCustom2)) {
                    Custom = 2;
                    Merchant = parts[2];
                }
                else if (prefix.equalsIgnoreCase(TransactionNotificationParamsCustom3)) {
                    Custom = 3;
                    Merchant = parts[2];
                }
                else if (prefix.equalsIgnoreCase(TransactionNotificationParamsCustom4)) {
                    Custom = 4;
                    Merchant = parts[2];
                }
                else if (prefix.equalsIgnoreCase(TransactionNotificationParamsCustom5)) {
                    Custom = 5;
                    Merchant = parts[2];
                }
                else if (prefix.equalsIgnoreCase(TransactionNotificationParamsCustom6)) {
                    Custom = 6;
                    Merchant = parts[2];
                }
            }
        }
    }

    /**
     * Reads in the same order writeToParcel writes. Custom and Custom1 travel, so the merchant is
     * not parsed again. Type, IsNotification, CustomerName, CustomData and Account are not
     * parceled and come back null or false.
     */
    protected TransactionHistoryObject(Parcel in) {
        Id = in.readString();
        AccountUIN = in.readString();
        Amount = (BigDecimal)in.readSerializable();
        Currency = in.readString();
        Merchant = in.readString();
        Result = in.readString();
        Status = in.readInt();
        Time = (Date)in.readSerializable();
        Custom = in.readInt();
        Custom1 = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Id);
        dest.writeString(AccountUIN);
        dest.writeSerializable(Amount);
        dest.writeString(Currency);
        dest.writeString(Merchant);
        dest.writeString(Result);
        dest.writeInt(Status);
        dest.writeSerializable(Time);
        dest.writeInt(Custom);
        dest.writeString(Custom1);
    }

    /**
     * Android rebuilds entries and arrays of entries from a Parcel through this CREATOR.
     */
    public static final Creator<TransactionHistoryObject> CREATOR = new Creator<TransactionHistoryObject>() {
        @Override
        public TransactionHistoryObject createFromParcel(Parcel in) {
            return new TransactionHistoryObject(in);
        }

        @Override
        public TransactionHistoryObject[] newArray(int size) {
            return new TransactionHistoryObject[size];
        }
    };
}
