/*
 * Shared date and number formatting helpers. Every method builds a new formatter per call, and
 * date methods fix UTC and the US locale, so results do not depend on the device's time zone.
 */
package com.bellato.library.util;

import android.support.annotation.NonNull;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Util {



    @NonNull
    public static final DateFormat getDateFormatToRequestUrl() {
        DateFormat dF = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        dF.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dF;
    }

    public static final String formatDateToJSON(Date date) {
        DateFormat formater = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        formater.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formater.format(date);
    }

    public static final String formatDateToBrivo(Date date) {
        // The Z is a quoted literal, so the output is UTC with a trailing Z rather than a computed
        // offset.
        DateFormat formater = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        formater.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formater.format(date);
    }

    /**
     * Always gives four decimal places with a dot separator and no grouping, so 1234.5 becomes
     * 1234.5000. HALF_DOWN rounds an exact tie toward zero, so 1.00005 gives 1.0000.
     */
    public static final String formatDecimalToJSON(BigDecimal amount) {
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols();
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat formater = (DecimalFormat) DecimalFormat.getNumberInstance();
        formater.setDecimalFormatSymbols(otherSymbols);
        formater.setGroupingUsed(false);
        formater.setMaximumFractionDigits(4);
        formater.setMinimumFractionDigits(4);
        formater.setRoundingMode(RoundingMode.HALF_DOWN);

        return formater.format(amount);
    }

    public static final Date getDateFromBrivoString(String dDate) {
        Date val = null;
        // Null, or the text null in any letter case, returns null without parsing. A parse failure
        // prints the stack trace and also returns null, and only a literal trailing Z is accepted.
        if ((dDate != null) && (!dDate.toLowerCase().equals("null"))) {
            try {
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
                df.setTimeZone(TimeZone.getTimeZone("UTC"));

                val = df.parse(dDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return val;
    }
}
