/*
 * Parses a pre-authorization notification: on top of the base header it reads an account UIN, a
 * name, a minimum and maximum amount, and an optional start and end date. Dates use the same date
 * format helper as the base Time field, and a missing date leaves its field null.
 */
package com.bellato.library.model.notifications;

import com.bellato.library.util.Util;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class PreAuthNotificationParams extends BaseNotificationParams {

    private static final String ConfirmationNotificationParamsAccountUIN = "AccountUIN";
    private static final String ConfirmationNotificationParamsPreAuthorizationName = "PreAuthorizationName";
    private static final String ConfirmationNotificationParamsMinAmount = "MinAmount";
    private static final String ConfirmationNotificationParamsMaxAmount = "MaxAmount";
    private static final String ConfirmationNotificationParamsStartDate = "StartDate";
    private static final String ConfirmationNotificationParamsEndDate = "EndDate";

    /**
     * readFromJSON never sets this, so it is null after parsing until a caller assigns it.
     */
    public PreAuthNotificationType NotificationType;
    public String UIN;
    public String Name;
    public BigDecimal MinAmount;
    public BigDecimal MaxAmount;
    public Date StartDate;
    public Date EndDate;

    public PreAuthNotificationParams() { /* required */ }

    public PreAuthNotificationParams(String json) throws JSONException, ParseException {
        super(json);
    }

    protected void readFromJSON(JSONObject json) throws JSONException, ParseException {
        super.readFromJSON(json);

        // optString without a fallback returns "" when the key is absent.
        UIN = json.optString(ConfirmationNotificationParamsAccountUIN);
        Name = json.optString(ConfirmationNotificationParamsPreAuthorizationName);
        // A missing amount becomes 0. Text that is not a number makes BigDecimal throw
        // NumberFormatException, which is not among the declared exceptions.
        MinAmount = new BigDecimal(json.optString(ConfirmationNotificationParamsMinAmount, "0"));
        MaxAmount = new BigDecimal(json.optString(ConfirmationNotificationParamsMaxAmount, "0"));

        // NOTE: the text "null" is treated as a missing date
        String stringStartDate = json.optString(ConfirmationNotificationParamsStartDate, null);
        if (stringStartDate != null && !stringStartDate.toLowerCase().equals("null")) {
            DateFormat df = Util.getDateFormatToRequestUrl();
            // An unparsable date throws ParseException out of the constructor.
            StartDate = df.parse(stringStartDate);
        } else {
            StartDate = null;
        }

        String stringEndDate = json.optString(ConfirmationNotificationParamsEndDate, null);
        // Each date is parsed on its own; nothing compares EndDate with StartDate.
        if (stringEndDate != null && !stringEndDate.toLowerCase().equals("null")) {
            DateFormat df = Util.getDateFormatToRequestUrl();
            EndDate = df.parse(stringEndDate);
        } else {
            EndDate = null;
        }
    }

    public enum PreAuthNotificationType {
        PreAuthAddNotification,
        PreAuthDeleteNotification
    }
}
