/*
 * Represents a pre-authorization on an account: an amount range, validity dates, a one-time flag
 * and a status. It is built from server JSON, written back to JSON for requests, and passed
 * between Android components through a Parcel. The Parcel read and write methods must keep one
 * field order.
 */
package com.bellato.library.model.objects;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.JsonWriter;

import com.bellato.library.util.Util;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PreAuthorizationObject implements Parcelable {
    private static final String PreAuthorizationId = "Id";
    private static final String PreAuthorizationAccountUIN = "AccountUIN";
    private static final String PreAuthorizationUserName = "UserName";
    private static final String PreAuthorizationName = "Name";
    private static final String PreAuthorizationDescription = "Description";
    private static final String PreAuthorizationOneTimeUse = "OneTimeUse";
    private static final String PreAuthorizationMinAmount = "MinAmount";
    private static final String PreAuthorizationMaxAmount = "MaxAmount";
    private static final String PreAuthorizationStatus = "Status";
    private static final String PreAuthorizationStartDate = "StartDate";
    private static final String PreAuthorizationEndDate = "EndDate";

    /**
     * These are the status codes read from the "Status" key; STATUS_UNKNOWN is used when that key
     * is absent.
     */
    public final static int STATUS_UNKNOWN = -1;
    public final static int STATUS_OPEN = 0;
    public final static int STATUS_COMPLETED = 1;
    public final static int STATUS_CANCELLED = 2;

    public String Id;
    public String AccountUIN;
    public String UserName;
    public String Name;
    public String Description;
    public Boolean OneTimeUse;
    public BigDecimal MinAmount;
    public BigDecimal MaxAmount;
    public int Status;
    public Date StartDate;
    public Date EndDate;

    /**
     * No constructor here sets Account, and it is written neither to JSON nor to a Parcel, so it
     * must be attached again after either round trip.
     */
    public AccountObject Account;

    /**
     * OneTimeUse is boxed, and both writeToJSON and writeToParcel unbox it, so this default of
     * false keeps a fresh object from failing there.
     */
    public PreAuthorizationObject() {
        OneTimeUse = false;
    }

    public PreAuthorizationObject(JSONObject json) throws JSONException, ParseException {
        Id = json.optString(PreAuthorizationId, "");
        AccountUIN = json.optString(PreAuthorizationAccountUIN, "");
        UserName = json.optString(PreAuthorizationUserName, "");
        Name = json.optString(PreAuthorizationName, "");
        Description = json.optString(PreAuthorizationDescription, "");
        OneTimeUse = json.optBoolean(PreAuthorizationOneTimeUse, false);
        // A missing amount becomes "0" and therefore BigDecimal zero. Text that is not a number,
        // such as "null" or "abc", makes the BigDecimal constructor throw NumberFormatException
        // out of this constructor.
        MinAmount = new BigDecimal(json.optString(PreAuthorizationMinAmount, "0"));
        MaxAmount = new BigDecimal(json.optString(PreAuthorizationMaxAmount, "0"));
        Status = json.optInt(PreAuthorizationStatus, STATUS_UNKNOWN);
        // Each date is parsed only when it is present and is not the text "null"; otherwise it is
        // left null. A malformed date throws ParseException.
        String strDate = json.optString(PreAuthorizationStartDate, null);
        if ((strDate != null) && (!strDate.toLowerCase().equals("null"))) {
            DateFormat format = Util.getDateFormatToRequestUrl();
            StartDate = format.parse(strDate);
        }
        else {
            StartDate = null;
        }
        strDate = json.optString(PreAuthorizationEndDate, null);
        if ((strDate != null) && (!strDate.toLowerCase().equals("null"))) {
            DateFormat format = Util.getDateFormatToRequestUrl();
            EndDate = format.parse(strDate);
        }
        else {
            EndDate = null;
        }
    }

    /**
     * Writes a complete object, so unlike the biometric writer the caller must not open one. Id
     * and Status are not sent, and the amounts and dates go through Util's JSON formatters.
     */
    public void writeToJSON(JsonWriter json) throws IOException {
        json.beginObject();
        json.name(PreAuthorizationAccountUIN).value(AccountUIN);
        json.name(PreAuthorizationUserName).value(UserName);
        json.name(PreAuthorizationName).value(Name);
        json.name(PreAuthorizationDescription).value(Description);
        json.name(PreAuthorizationOneTimeUse).value(OneTimeUse.booleanValue());
        json.name(PreAuthorizationMinAmount).value(Util.formatDecimalToJSON(MinAmount));
        json.name(PreAuthorizationMaxAmount).value(Util.formatDecimalToJSON(MaxAmount));
        json.name(PreAuthorizationStartDate).value(Util.formatDateToJSON(StartDate));
        json.name(PreAuthorizationEndDate).value(Util.formatDateToJSON(EndDate));
        json.endObject();
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them. Adding or reordering a field on
     * one side without the other shifts every later value.
     */
    protected PreAuthorizationObject(Parcel in) {
        Id = in.readString();
        AccountUIN = in.readString();
        UserName = in.readString();
        Name = in.readString();
        Description = in.readString();
        // The flag travels as an int, 1 for true and 0 for false, and is read back with a non-zero
        // test.
        OneTimeUse = in.readInt() != 0;
        MinAmount = (BigDecimal)in.readSerializable();
        MaxAmount = (BigDecimal)in.readSerializable();
        StartDate = (Date)in.readSerializable();
        EndDate = (Date)in.readSerializable();
        // Status comes last, after the dates, rather than next to the other scalars, so it must
        // stay last in both methods.
        Status = in.readInt();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Id);
        dest.writeString(AccountUIN);
        dest.writeString(UserName);
        dest.writeString(Name);
        dest.writeString(Description);
        dest.writeInt((OneTimeUse) ? 1 : 0);
        dest.writeSerializable(MinAmount);
        dest.writeSerializable(MaxAmount);
        dest.writeSerializable(StartDate);
        dest.writeSerializable(EndDate);
        dest.writeInt(Status);
    }

    /**
     * Android rebuilds single objects and arrays of this class from a Parcel through this static
     * CREATOR.
     */
    public static final Creator<PreAuthorizationObject> CREATOR = new Creator<PreAuthorizationObject>() {
        @Override
        public PreAuthorizationObject createFromParcel(Parcel in) {
            return new PreAuthorizationObject(in);
        }

        @Override
        public PreAuthorizationObject[] newArray(int size) {
            return new PreAuthorizationObject[size];
        }
    };
}
