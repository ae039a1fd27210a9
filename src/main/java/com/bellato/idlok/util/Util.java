/*
 * Static helpers for an Android app: reading and writing text views, sending in-process
 * broadcasts, turning server error ids into localized text, reading a stored token, formatting and
 * parsing dates and numbers, comparing calendar days, loading fonts and estimating beacon distance
 * from signal strength. The class holds no mutable state, and each call builds its own formatter
 * or Calendar. Most display formatting uses the default locale and time zone, while the JSON and
 * request-URL date formats use a fixed US locale and UTC. formatDateForList and
 * humanReadablePeriod are built on the isToday, isYesterday, isInCurrentYear and sameDay checks
 * further down.
 */
package com.bellato.idlok.util;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.estimote.coresdk.recognition.packets.Beacon;
import com.bellato.idlok.R;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Util {
    /**
     * Multiplier for addSecondsToDate; the long literal keeps the product in long arithmetic.
     */
    private static final long ONE_SECOND_IN_MILLIS = 1 * 1000L;
    /**
     * Multiplier for addMinutesToDate, so 5 minutes adds 300000 ms.
     */
    private static final long ONE_MINUTE_IN_MILLIS = 60 * 1000L;

    public static final String getTextFrom(final EditText text) {
        return text.getText().toString();
    }

    public static final void setTextTo(final EditText text, final String value) {
        text.setText(value);
    }

    /**
     * Looks the view up under parent by id and quietly does nothing when no view with that id
     * exists there.
     */
    public static final void setTextTo(final View parent, final int resource, final String value) {
        final TextView v = parent.findViewById(resource);
        if (v != null) {
            v.setText(value);
        }
    }

    /**
     * A null action sends nothing; otherwise the broadcast goes out with no extra.
     */
    public static final void sendBroadcastString(final Context context, final String broadcast)
    {
        if (broadcast != null) {
            sendBroadcastString(context, broadcast, null, null);
        }
    }

    /**
     * Delivery goes through LocalBroadcastManager, so only receivers registered in this process
     * get it. The extra is added only when key is non-null, and value itself may be null.
     */
    public static void sendBroadcastString(final Context context, final String broadcast, final String key, final String value)
    {
        final Intent intent = new Intent();

        intent.setAction(broadcast);

        if (key != null)
        {
            intent.putExtra(key, value);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Receivers must register for this exact action string and read the item id as an int extra
     * under the message key.
     */
    public static void sendMenuSelected(final Context context, final int itemId) {
        final Intent intent = new Intent();

        intent.setAction("com.bellato.idcomplete.menu.selected");

        intent.putExtra("com.bellato.idcomplete.menu.message", itemId);

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Matches errorId case-insensitively against five known ids, and any other id returns
     * defaultMessage unchanged. errorId must be non-null because equalsIgnoreCase is called on it.
     */
    public static String errorIdToMessage(final Context context, final String errorId, final String defaultMessage) {
        String toReturn = defaultMessage;

        if (errorId.equalsIgnoreCase("E_TRANSACTION_EXPIRED")) {
            toReturn = context.getString(R.string.text_transaction_expired);
        }
        else if (errorId.equalsIgnoreCase("E_OPERATION_EXPIRED")) {
            toReturn = context.getString(R.string.text_operation_expired);
        }
        else if (errorId.equalsIgnoreCase("E_BAD_SECRET_OPERATION_POLICY")) {
            toReturn = context.getString(R.string.text_bad_secret_operation_policy);
        }
        else if (errorId.equalsIgnoreCase("E_OPERATION_BAD_SECRET")) {
            toReturn = context.getString(R.string.text_operation_failed_bad_secret);
        }
        else if (errorId.equalsIgnoreCase("E_OPERATION_BAD_SECRET_RETRY")) {
            toReturn = context.getString(R.string.text_operation_failed_bad_secret_retry);
        }

        return toReturn;
    }

    public static final String loadGSMToken(final Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

        // Returns an empty string when no token has been stored under this key.
        return prefs.getString("com.bellato.idcomplete.fcm.token", "");
    }

    public static final String getPhoneNumber(final Context context) {
        final TelephonyManager tMgr =(TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        // The value comes straight from TelephonyManager, so callers must cope with null or an
        // empty string when the number is unknown.
        return tMgr.getLine1Number();
    }

    @SuppressWarnings("deprecation")
    public static final int getColor(final Context context, final int colorResourceId) {
        int toReturn;

        // API 23 and later go through ContextCompat, while older releases use the deprecated
        // Resources.getColor, whose warning the annotation suppresses.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            toReturn = ContextCompat.getColor(context, colorResourceId);
        } else {
            toReturn = context.getResources().getColor(colorResourceId);
        }
        return toReturn;
    }

    /**
     * Despite the name, this uses the default locale's MEDIUM date style; a null date gives an
     * empty string.
     */
    public static final String formatShortNoTime(final Date value) {
        String toReturn = "";

        if (value != null) {
            DateFormat df = DateFormat.getDateInstance(DateFormat.MEDIUM);
            toReturn = df.format(value);
        }
        return toReturn;
    }

    public static final String formatShortWithTime(final Date value) {
        String toReturn = "";

        if (value != null) {
            DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM);
            toReturn = df.format(value);
        }

        return toReturn;
    }

    /**
     * Uses the default locale's SHORT time style with no date; null gives an empty string.
     */
    public static final String formatShortTime(final Date value) {
        String toReturn = "";

        if (value != null) {
            final DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT);
            toReturn = df.format(value);
        }

        return toReturn;
    }

    /**
     * With a currency it uses the default locale's currency layout with that currency's symbol,
     * otherwise a plain number. Output always has exactly two decimals with HALF_DOWN rounding, so
     * 2.345 becomes 2.34 and 2.346 becomes 2.35.
     */
    public static final String formatMoney(final BigDecimal value, final Currency currency) {
        final NumberFormat fmt;

        if (currency != null) {
            fmt = NumberFormat.getCurrencyInstance();
            fmt.setCurrency(currency);
        } else {
            fmt = NumberFormat.getNumberInstance();
        }

        fmt.setMinimumFractionDigits(2);
        fmt.setMaximumFractionDigits(2);
        fmt.setRoundingMode(RoundingMode.HALF_DOWN);

        return fmt.format(value);
    }

    /**
     * Parses with the default locale's separators. setParseBigDecimal makes parse return a
     * BigDecimal, which the cast relies on. The fraction-digit and rounding settings affect only
     * formatting, so parsing "1.234" in an English locale keeps 1.234. Text after the number is
     * ignored, and ParseException is thrown when no number starts the string.
     */
    public static BigDecimal parseMoney(final String value) throws ParseException {
        final DecimalFormat fmt;

        fmt = (DecimalFormat)DecimalFormat.getNumberInstance();

        fmt.setMinimumFractionDigits(2);
        fmt.setMaximumFractionDigits(2);
        fmt.setRoundingMode(RoundingMode.HALF_DOWN);
        fmt.setParseBigDecimal(true);

        return (BigDecimal)fmt.parse(value);
    }

    /**
     * Uses no grouping and at most two decimals without padding, so 1234.5 gives "1234.5" and
     * 1234.567 gives "1234.57" in an English locale. The decimal separator still follows the
     * locale.
     */
    public static final String formatDecimal(final BigDecimal value) {
        final NumberFormat fmt;

        fmt = NumberFormat.getNumberInstance();

        fmt.setGroupingUsed(false);
        fmt.setMaximumFractionDigits(2);
        fmt.setRoundingMode(RoundingMode.HALF_DOWN);

        return fmt.format(value);
    }

    /**
     * Forces '.' as the separator whatever the locale, with no grouping and exactly four decimals,
     * so 12.5 becomes "12.5000".
     */
    public static final String formatDecimalToJSON(final BigDecimal value) {
        final DecimalFormatSymbols symbols = new DecimalFormatSymbols();

        symbols.setDecimalSeparator('.');

        final DecimalFormat fmt = (DecimalFormat)DecimalFormat.getNumberInstance();

        fmt.setDecimalFormatSymbols(symbols);
        fmt.setGroupingUsed(false);
        fmt.setMaximumFractionDigits(4);
        fmt.setMinimumFractionDigits(4);
        fmt.setRoundingMode(RoundingMode.HALF_DOWN);

        return fmt.format(value);
    }

    public static final String formatDateToJSON(final Date value) {
        // A fixed 14-digit pattern in UTC, so a time of 14:05:09 UTC ends in "140509"; it matches
        // getDateFormatToRequestUrl.
        final DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);

        df.setTimeZone(TimeZone.getTimeZone("UTC"));

        return df.format(value);
    }

    /**
     * The currency code goes through Currency.getInstance, which throws IllegalArgumentException
     * for an unknown code. Null falls back to the default locale's currency. Fraction digits are
     * left at the currency's own default.
     */
    public static final String formatCurrency(final BigDecimal value, final String currency) {
        final NumberFormat fmt;

        fmt = NumberFormat.getCurrencyInstance();

        fmt.setCurrency(currency != null ? Currency.getInstance(currency) : Currency.getInstance(Locale.getDefault()));

        return fmt.format(value);

    }

    /**
     * Checks run in order: null, today, yesterday, current year, older. A null label falls back to
     * the English literal. A date in this year shows day and month only, and an older one adds the
     * year.
     */
    public static final String formatDateForList(final Date value, final String today, final String yesterday)
    {
        String toReturn;

        if (value == null)
        {
            toReturn = "";
        }
        else if (isToday(value))
        {
            toReturn = today != null ? today : "Today";
        }
        else if (isYesterday(value))
        {
            toReturn = yesterday != null ? yesterday : "Yesterday";
        }
        else
        {
            final DateFormat df;
            final Locale currentLocale = Locale.getDefault();

            if (isInCurrentYear(value))
            {
                df = new SimpleDateFormat("d MMM", currentLocale);

                toReturn = df.format(value);
            }
            else
            {
                df = new SimpleDateFormat("d MMM, yyyy", currentLocale);

                toReturn = df.format(value);
            }

        }

        return toReturn;
    }

    public static final boolean sameDay(final Date left, final Date right)
    {
        // Two missing dates count as the same day
        boolean toReturn = (left == null) && (right == null);

        // From here a mix of one null and one non-null date stays false.
        if ((left != null) || (right != null))
        {
            if ((left != null) && (right != null))
            {
                final Calendar one = Calendar.getInstance();
                one.setTime(left);

                final Calendar other = Calendar.getInstance();
                other.setTime(right);

                // Era, year and day of year are compared in the default time zone, so two instants
                // on the same local day match whatever their times.
                if ((one.get(Calendar.ERA) == other.get(Calendar.ERA)) && (one.get(Calendar.YEAR) == other.get(Calendar.YEAR)) && (one.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)))
                {
                    toReturn = true;
                }
            }
        }

        return toReturn;
    }

    public static final boolean isToday(final Date value)
    {
        boolean toReturn = false;

        if (value != null)
        {
            // Holds the current moment, so the answer depends on when and in which time zone it
            // runs.
            final Calendar today = Calendar.getInstance();

            final Calendar other = Calendar.getInstance();
            other.setTime(value);

            if ((today.get(Calendar.ERA) == other.get(Calendar.ERA)) && (today.get(Calendar.YEAR) == other.get(Calendar.YEAR)) && (today.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)))
            {
                toReturn = true;
            }
        }

        return toReturn;
    }

    public static final boolean isYesterday(final Date value)
    {
        boolean toReturn = false;

        if (value != null)
        {
            final Calendar yesterday = Calendar.getInstance();
            // add rolls across the year boundary, so on the first day of a year yesterday is the
            // last day of the previous year and the YEAR comparison still holds.
            yesterday.add(Calendar.DAY_OF_YEAR, -1);

            final Calendar other = Calendar.getInstance();
            other.setTime(value);

            if ((yesterday.get(Calendar.ERA) == other.get(Calendar.ERA)) && (yesterday.get(Calendar.YEAR) == other.get(Calendar.YEAR)) && (yesterday.get(Calendar.DAY_OF_YEAR) == other.get(Calendar.DAY_OF_YEAR)))
            {
                toReturn = true;
            }
        }

        return toReturn;
    }

    public static final boolean isInCurrentYear(final Date value)
    {
        boolean toReturn = false;

        if (value != null)
        {
            final Calendar today = Calendar.getInstance();

            final Calendar other = Calendar.getInstance();
            other.setTime(value);

            // Only era and year are compared; null input stays false.
            if ((today.get(Calendar.ERA) == other.get(Calendar.ERA)) && (today.get(Calendar.YEAR) == other.get(Calendar.YEAR)))
            {
                toReturn = true;
            }

        }

        return toReturn;
    }

    public static final Date getBeginningOfDay(final Date value)
    {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(value);

        // Clearing all four fields gives local midnight of the same day in the default time zone.
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);

        return cal.getTime();
    }

    public static final Date getEndOfDay(final Date value)
    {
        final Calendar cal = Calendar.getInstance();
        cal.setTime(value);

        // Moves the time to 23:59:59 of the same local day.
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);

        return cal.getTime();
    }

    public static final String humanReadablePeriod(final Date from, final Date to)
    {
        String toReturn;

        // Two null dates count as the same day, so both sides format to empty strings. One null
        // date takes the else branch, where that side formats to an empty string.
        if (sameDay(from, to))
        {
            // Same day shows the date once with both times, as "<day month> <start time> - <end
            // time>".
            toReturn = String.format("%s %s - %s", formatShortNoYear(from), formatShortTime(from), formatShortTime(to));
        }
        else
        {
            toReturn = String.format("%s - %s", formatShortNoYearWithTime(from), formatShortNoYearWithTime(to));
        }

        return toReturn;
    }

    public static final String formatShortNoYear(final Date value)
    {
        String toReturn;

        // Within the current year the year is dropped with "d MMM"; otherwise the MEDIUM date with
        // year is used, and null gives an empty string.
        if (isInCurrentYear(value))
        {
            final DateFormat df;
            final Locale currentLocale = Locale.getDefault();

            df = new SimpleDateFormat("d MMM", currentLocale);

            toReturn = df.format(value);
        }
        else
        {
            toReturn = formatShortNoTime(value);
        }

        return toReturn;
    }

    public static final String formatShortNoYearWithTime(final Date value)
    {
        String toReturn;

        // Same split as formatShortNoYear, with the SHORT time appended in the current year and
        // the MEDIUM date-time used otherwise.
        if (isInCurrentYear(value))
        {
            final DateFormat df;
            final Locale currentLocale = Locale.getDefault();

            df = new SimpleDateFormat("d MMM", currentLocale);

            toReturn = String.format("%s %s", df.format(value), formatShortTime(value));
        }
        else
        {
            toReturn = formatShortWithTime(value);
        }

        return toReturn;
    }

    public static Typeface getUbuntuFont(final Context context) {
        // Each call loads a new Typeface from the APK assets, and the font file must exist under
        // assets/fonts.
        return Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-Regular.ttf");
    }

    public static Typeface getUbuntuLightFont(final Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-Light.ttf");
    }

    public static Typeface getUbuntuMediumFont(final Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Ubuntu-Medium.ttf");
    }

    @NonNull
    public static DateFormat getDateFormatToRequestUrl() {
        // A new instance is returned on each call, so callers own it and can change it without
        // affecting others.
        final DateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }

    public static Date addMinutesToDate(final long mins, final Date date) {
        // A negative mins moves the date backwards; date must be non-null.
        return new Date(date.getTime() + (mins * ONE_MINUTE_IN_MILLIS));
    }

    public static Date addSecondsToDate(final long seconds, final Date date) {
        return new Date(date.getTime() + (seconds * ONE_SECOND_IN_MILLIS));
    }

    public static double computeAccuracy(final Beacon beacon)
    {
        // Uses the beacon's received signal strength and its measured reference power.
        return computeAccuracy(beacon.getRssi(), beacon.getMeasuredPower());
    }

    private static double computeAccuracy(int rssi, int txPower) {
        if (rssi == 0) {
            // An RSSI of 0 means no reading, and -1 is the sentinel callers must check for.
            return -1.0; // if we cannot determine accuracy, return -1.
        }

        // Both values are normally negative dBm, so the ratio is positive and grows as the signal
        // weakens.
        double ratio = rssi*1.0/txPower;
        // This is the last digit of |rssi| cubed, always 0 to 9. For rssi -70, 343000 % 10 = 0, so
        // factor = 0.96. A digit of 9 gives 0.96 + 0.06 = 1.02.
        double lastDigit = (Math.pow(Math.abs(rssi), 3))%10;
        double factor = 0.96 + lastDigit/150;

        // A ratio at or below 1 uses the pure power curve. For rssi -50 and txPower -59, the ratio
        // is 0.847, 0.847^9.98 is about 0.192, and the factor is 0.96, giving about 0.18.
        if (ratio <= 1.0)
        {
            return (Math.pow(ratio, 9.98)) * factor;
        } else
        {
            // A weaker signal uses the fitted curve. For rssi -70 and txPower -59, the ratio is
            // 1.186 and 0.89978 * 1.186^7.71 + 0.103 is about 3.47, which times 0.96 gives about
            // 3.33.
            double accuracy =  (0.89978)*Math.pow(ratio,7.71) + 0.103;
            return accuracy * factor;
        }
    }
}
