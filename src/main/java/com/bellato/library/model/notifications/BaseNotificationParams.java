/*
 * Parses a notification's JSON text into shared header fields and tells whether a given moment
 * still falls inside the notification's validity window. The string constructor keeps the raw text
 * in JSON, builds a JSONObject and hands it to readFromJSON, which subclasses override and extend
 * by calling super first. before compares a date with Time plus TimeOut seconds.
 */
package com.bellato.library.model.notifications;

import com.bellato.library.util.Util;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseNotificationParams {

    private static final String BaseNotificationParamsId = "Id";
    private static final String BaseNotificationParamsType = "Type";
    private static final String BaseNotificationParamsSubtype = "Subtype";
    private static final String BaseNotificationParamsTime = "Time";
    private static final String BaseNotificationParamsTimeout = "Timeout";
    private static final String BaseNotificationParamsConfirmationLevel = "ConfirmationLevel";

    private static final long ONE_SECOND_IN_MILLIS = 1000;

    public String JSON;
    public String Id;
    public String Type;
    public String Subtype;
    public Date Time;
    public long TimeOut;
    public int ConfirmationLevel;

    public BaseNotificationParams() { /* Required */ }

    /**
     * readFromJSON runs inside this constructor, before any subclass constructor body or field
     * initializer, so a subclass field given an initializer would overwrite the parsed value.
     * Invalid JSON throws JSONException and an unparsable Time throws ParseException.
     */
    public BaseNotificationParams(String json) throws JSONException, ParseException {
        JSON = json;
        JSONObject jsonObject = new JSONObject(json);
        readFromJSON(jsonObject);
    }

    protected void readFromJSON(JSONObject json) throws JSONException, ParseException {
        Id = json.optString(BaseNotificationParamsId, "");
        Type = json.optString(BaseNotificationParamsType, "");
        Subtype = json.optString(BaseNotificationParamsSubtype, "");

        // NOTE: the text "null" is treated as a missing time
        String stringTime = json.optString(BaseNotificationParamsTime, null);
        if (stringTime != null && !stringTime.toLowerCase().equals("null")) {
            DateFormat df = Util.getDateFormatToRequestUrl();
            Time = df.parse(stringTime);
        } else {
            Time = null;
        }
        // TimeOut is in seconds and defaults to 60 when absent.
        TimeOut = json.optLong(BaseNotificationParamsTimeout, 60);
        ConfirmationLevel = json.optInt(BaseNotificationParamsConfirmationLevel, 0);
    }

    public boolean before(Date date) {
        if (TimeOut <= 0 || Time == null || date == null) {
            // NOTE: If some of this info is missing, we consider it to be valid
            return true;
        }

        // The test is strict: with Time 10:00:00 and TimeOut 60 the deadline is 10:01:00, so
        // 10:00:59 gives true and 10:01:00 gives false.
        return date.before(addSecondsToDate(TimeOut, Time));
    }

    private Date addSecondsToDate(long seconds, Date date) {
        long timeAsMilliseconds = date.getTime();
        return new Date(timeAsMilliseconds + (seconds * ONE_SECOND_IN_MILLIS));
    }
}
