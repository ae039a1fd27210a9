/*
 * Static helpers that read and write app settings in the default SharedPreferences, with one key
 * constant per setting. Related settings are switched together: enabling login or PIN biometrics
 * stores the credential with its flag, the "don't use" methods remove both, and turning beacon
 * monitoring off also clears its two sub-options. startSessionForUsername compares a SHA1 hash of
 * the username with the stored hash and switches those features off when a different user signs
 * in. Door accounts are stored as a count plus indexed name, UIN and URL keys, and
 * readAccessAccountsList rebuilds them from the same indices. String and date writes remove the
 * key when given null.
 */
package com.bellato.idlok.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.bellato.library.model.objects.AccountObject;

import java.util.ArrayList;
import java.util.Date;

public class SettingsHelper {
    
    /**
     * Marks that the app has been launched before; read and set together by isApplicationStarted.
     */
    private static final String SETTINGS_STARTED = "started";
    private static final String SETTINGS_LAST_USERNAME = "last.username";
    private static final String SETTINGS_USE_LOGIN_BIOMETRICS = "device.login.biometrics";
    private static final String SETTINGS_USERNAME = "username";
    private static final String SETTINGS_PASSWORD = "password";
    private static final String SETTINGS_USE_PIN_BIOMETRICS = "device.pin.biometrics";
    private static final String SETTINGS_PIN_CODE = "pin.code";
    private static final String SETTINGS_USE_BEACON_MONITOR = "beacon.monitor";
    private static final String SETTINGS_USE_PUSH_ON_DOOR_DETECTION = "push.on.door.detection";
    private static final String SETTINGS_DETECT_DOOR_BY_TWO_BEACONS = "detect.door.by.two.beacons";
    private static final String SETTINGS_ACCESS_CONTROL_COUNT = "access.control.count";
    /**
     * Prefixes for door account keys, each followed by the account's index, e.g.
     * "access.control.name." + "0" for the first account.
     */
    private static final String SETTINGS_ACCESS_CONTROL_NAME = "access.control.name.";
    private static final String SETTINGS_ACCESS_CONTROL_UIN = "access.control.uin.";
    private static final String SETTINGS_ACCESS_CONTROL_URL = "access.control.url.";

    public static void startSessionForUsername(final Context context, final String username) {
        
        try {

            // Only the hash of the username is stored under SETTINGS_LAST_USERNAME.
            String loginHash = StringEncryption.SHA1(username);
            String hash = readStringValue(context, SETTINGS_LAST_USERNAME);
            // On the first sign-in no hash is stored yet, so nothing is switched off.
            if(hash != null) {
                if(loginHash.compareTo(hash) != 0) {

                    // Turn off all possible login biometrics for old user
                    saveDontUseLoginBiometrics(context);
                    saveDontUsePinBiometrics(context);
                    // Writes false rather than removing the key, so readUseBeaconMonitor's default
                    // of true no longer applies for the new user.
                    saveDontUseBeaconMonitor(context);
                }
            }

            // Save current session details
            saveString(context, loginHash, SETTINGS_LAST_USERNAME);
        }
        catch (final Exception e) {

            // If hashing or saving fails, the stored hash is removed, so the next sign-in is
            // treated like a first one and switches nothing off.
            saveString(context, null, SETTINGS_LAST_USERNAME);
        }
    }

    /**
     * Returns the previous value and sets the flag as a side effect: the first call returns false,
     * and every later call returns true. The read must come before the write.
     */
    public static boolean isApplicationStarted(final Context context) {
        
        boolean started = readBooleanValue(context, SETTINGS_STARTED);
        if (!started) {
            
            saveBoolean(context, true, SETTINGS_STARTED);
        }
        return started;
    }
    
    public static boolean readUseLoginBiometrics(final Context context) {
        return readBooleanValue(context, SETTINGS_USE_LOGIN_BIOMETRICS);
    }
    
    public static void saveUseLoginBiometricsForUsername(final Context context, final String username, final String password) {

    	SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor aPreferencesEditor = aPrefs.edit();
        
        aPreferencesEditor.putBoolean(SETTINGS_USE_LOGIN_BIOMETRICS, true);
        aPreferencesEditor.putString(SETTINGS_USERNAME, username);
        aPreferencesEditor.putString(SETTINGS_PASSWORD, password);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        aPreferencesEditor.apply();
    }
    
    public static void saveDontUseLoginBiometrics(final Context context) {
        
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor aPreferencesEditor = aPrefs.edit();
        
        aPreferencesEditor.remove(SETTINGS_USE_LOGIN_BIOMETRICS);
        aPreferencesEditor.remove(SETTINGS_USERNAME);
        aPreferencesEditor.remove(SETTINGS_PASSWORD);
        aPreferencesEditor.apply();
    }

    public static boolean readUsePinBiometrics(final Context context) {
        return readBooleanValue(context, SETTINGS_USE_PIN_BIOMETRICS);
    }
    
    public static void saveUsePinBiometricsForPincode(final Context context, final String pincode) {

        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor aPreferencesEditor = aPrefs.edit();
        
        aPreferencesEditor.putBoolean(SETTINGS_USE_PIN_BIOMETRICS, true);
        aPreferencesEditor.putString(SETTINGS_PIN_CODE, pincode);
        aPreferencesEditor.apply();
    }
    
    public static void saveDontUsePinBiometrics(final Context context) {
        
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor aPreferencesEditor = aPrefs.edit();
        
        aPreferencesEditor.remove(SETTINGS_USE_PIN_BIOMETRICS);
        aPreferencesEditor.remove(SETTINGS_PIN_CODE);
        aPreferencesEditor.apply();
    }
    
    public static String readUsername(final Context context) {
        return readStringValue(context, SETTINGS_USERNAME);
    }
    
    public static String readPassword(final Context context) {
        return readStringValue(context, SETTINGS_PASSWORD);
    }
    
    public static String readPinCode(final Context context) {
        return readStringValue(context, SETTINGS_PIN_CODE);
    }
    
    public static boolean readUseBeaconMonitor(final Context context) {

        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Unlike the other flags, this one defaults to true, so an unset key means monitoring is
        // on.
        return aPrefs.getBoolean(SETTINGS_USE_BEACON_MONITOR, true);
    }

    public static void saveUseBeaconMonitor(final Context context) {

        saveBoolean(context, true, SETTINGS_USE_BEACON_MONITOR);
    }

    public static void saveDontUseBeaconMonitor(final Context context) {
        
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor aPreferencesEditor = aPrefs.edit();
        
        // An explicit false is stored so that the default of true in readUseBeaconMonitor is
        // overridden, while the two sub-options are removed and read as false again.
        aPreferencesEditor.putBoolean(SETTINGS_USE_BEACON_MONITOR, false);
        
        aPreferencesEditor.remove(SETTINGS_USE_PUSH_ON_DOOR_DETECTION);
        aPreferencesEditor.remove(SETTINGS_DETECT_DOOR_BY_TWO_BEACONS);
        aPreferencesEditor.apply();
    }
    
    public static boolean readUsePushOnDoorDetection(final Context context) {
        
        return readBooleanValue(context, SETTINGS_USE_PUSH_ON_DOOR_DETECTION);
    }

    public static void saveUsePushOnDoorDetection(final Context context, boolean value) {
        
        saveBoolean(context, value, SETTINGS_USE_PUSH_ON_DOOR_DETECTION);
    }

    public static boolean readDetectDoorByTwoBeacons(final Context context) {
        
        return readBooleanValue(context, SETTINGS_DETECT_DOOR_BY_TWO_BEACONS);
    }

    public static void saveDetectDoorByTwoBeacons(final Context context, boolean value) {
        saveBoolean(context, value, SETTINGS_DETECT_DOOR_BY_TWO_BEACONS);
    }
    
    public static long readAccessAccountsCount(final Context context) {
        // The count is stored with putLong and read with getLong; reading it with getInt would
        // throw ClassCastException.
        return readIntegerValue(context, SETTINGS_ACCESS_CONTROL_COUNT);
    }
    
    public static void saveAccessAccountsList(final Context context, final ArrayList<AccountObject> theAccounts) {

        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor aPreferencesEditor = aPrefs.edit();
        
        // Overwrites the count. Reads stop at this count, so indexed keys left from a longer
        // earlier list, e.g. index 2 after saving 3 and then 2 accounts, are ignored.
        aPreferencesEditor.putLong(SETTINGS_ACCESS_CONTROL_COUNT, theAccounts.size());
        
        for (int i = 0; i < theAccounts.size(); i++) {

        	AccountObject anAccount = theAccounts.get(i);
            // Indices run from 0 to size - 1, matching the loop in readAccessAccountsList.
            aPreferencesEditor.putString(SETTINGS_ACCESS_CONTROL_NAME + String.valueOf(i), anAccount.Name);
            aPreferencesEditor.putString(SETTINGS_ACCESS_CONTROL_UIN + String.valueOf(i), anAccount.UIN);
            aPreferencesEditor.putString(SETTINGS_ACCESS_CONTROL_URL + String.valueOf(i), anAccount.DoorURL);
        }
        
        aPreferencesEditor.apply();
    }
    
    public static ArrayList<AccountObject> readAccessAccountsList(final Context context) {

    	ArrayList<AccountObject> anAccounts = new ArrayList <AccountObject>();
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        long accessAccountsCount = readAccessAccountsCount(context);
        // A missing or zero count returns an empty list, never null.
        if (accessAccountsCount > 0) {

            for (int i = 0; i < accessAccountsCount; i++) {

            	AccountObject anAccount = new AccountObject();
                // A missing indexed key leaves the field null.
                anAccount.Name = aPrefs.getString(SETTINGS_ACCESS_CONTROL_NAME + String.valueOf(i), null);
                anAccount.UIN = aPrefs.getString(SETTINGS_ACCESS_CONTROL_UIN + String.valueOf(i), null);

                // HasDoors is not stored; every restored account gets true.
                anAccount.HasDoors = true;
                anAccount.DoorURL = aPrefs.getString(SETTINGS_ACCESS_CONTROL_URL + String.valueOf(i), null);
                anAccounts.add(anAccount);
            }
        }
        
        return anAccounts;
    }
    
    
    // Generic shared preferences handling
    private static boolean readBooleanValue(final Context context, final String key) {
        
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        return aPrefs.getBoolean(key, false);
    }
    
    /**
     * Reads a long despite its name; the default is 0 for a missing key.
     */
    public static long readIntegerValue(final Context context, final String key) {
        
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        return aPrefs.getLong(key, 0);
    }
    
    public static String readStringValue(final Context context, final String key) {
        
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        return aPrefs.getString(key, null);
    }
    
    public static Date readDateValue(final Context context, final String key) {
        
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        Date aDate = null;
        // The contains check tells a missing key (null) apart from a stored time of 0.
        if (aPrefs.contains(key)) {

            aDate = new Date();
            aDate.setTime(aPrefs.getLong(key, 0));
        }
        return aDate;
    }
    
    public static void saveBoolean(final Context context, final boolean value, final String key) {
        
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(context);       
        aPrefs.edit().putBoolean(key, value).apply();
    }
    
    public static void saveInteger(final Context context, final long value, final String key) {
        
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(context);       
        aPrefs.edit().putLong(key, value).apply();
    }
    
    public static void saveString(final Context context, final String value, final String key) {
        
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        // Null removes the key, so readStringValue returns null for it again.
        if (value != null) {
            
            aPrefs.edit().putString(key, value).apply();
        }
        else {

            aPrefs.edit().remove(key).apply();
        }
    }
    
    public static void saveDate(final Context context, final Date value, final String key) {
        
        SharedPreferences aPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        
        if (value != null) {
            
            // Stored as epoch milliseconds, the form readDateValue reads back with getLong.
            aPrefs.edit().putLong(key, value.getTime()).apply();
        }
        else {

            aPrefs.edit().remove(key).apply();
        }
    }
}
