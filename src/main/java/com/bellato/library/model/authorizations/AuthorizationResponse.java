/*
 * Builds the JSON reply to a notification. The reply is the notification's own JSON with a result
 * and PIN code appended, plus an escaped biometric hash when the protocol version is 27.
 * Subclasses change only the endpoint or copy extra notification fields.
 */
package com.bellato.library.model.authorizations;

import android.content.Context;

import com.bellato.library.model.notifications.BaseNotificationParams;
import com.bellato.library.util.IDConfig;

import java.util.Locale;

public class AuthorizationResponse{

    public String Id;

    /**
     * Sent as 1 for true and 0 for false.
     */
    public boolean Result;

    public String Pincode;

    public String BiometricDataHash;

    /**
     * Has no default, so it must be set before `getJSON`, which compares it.
     */
    public String Version;

    public BaseNotificationParams notification;

    public AuthorizationResponse(BaseNotificationParams confirmation){
        notification = confirmation;
        Id = confirmation.Id;
        // Defaults to empty so `encodeString` always receives a non-null string.
        BiometricDataHash = "";
    }

    public String getJSON() {

        // Drops the notification's last character, expected to be the closing brace, so new fields
        // can be appended. For example, `{"Id":"a"}` with `Result` true and PIN `1234` under a
        // non-27 version becomes `{"Id":"a","Result":1,"Pincode":"1234"}`.
        String originalJSON = notification.JSON.substring(0,notification.JSON.length()-1);
        String resultingJSON;

        if(Version.equalsIgnoreCase(IDConfig.PROTOCOL_VERSION_27)){
            // `Locale.US` keeps `%d` in ASCII digits whatever the device locale.
            resultingJSON = String.format(Locale.US,"%s,\"Result\":%d,\"Pincode\":\"%s\",\"BiometricDataHash\":\"%s\"}",
                    originalJSON, Result?1:0, Pincode, encodeString(BiometricDataHash));
        } else {
            resultingJSON = String.format(Locale.US,"%s,\"Result\":%d,\"Pincode\":\"%s\"}",
                    originalJSON, Result?1:0, Pincode);

        }
        return resultingJSON;
    }

    public String getURL() {
        return "/ConfirmOperation";
    }

    public String getOKMessage(Context context) {
        return "";
    }
    public String getCancelMessage(Context context) {
        return "";
    }

    public String getOKNotification() {
        return null;
    }


    private String encodeString(String originalString) {
        final StringBuilder encodedString = new StringBuilder();

        final int stringSize = originalString.length();

        for (int i = 0; i < stringSize; ++i) {
            final char nextChar = originalString.charAt(i);

            switch (nextChar) {
                case '"':
                case '\\':
                case '/':
                    encodedString.append('\\').append(nextChar);
                    break;

                case '\b':
                    encodedString.append("\\b");
                    break;

                case '\f':
                    encodedString.append("\\f");
                    break;

                case '\n':
                    encodedString.append("\\n");
                    break;

                case '\r':
                    encodedString.append("\\r");
                    break;

                case '\t':
                    encodedString.append("\\t");
                    break;

                default:
                    if (nextChar <= 31) {
                        encodedString.append(String.format("\\u%04x", (int) nextChar));
                    } else {
                        encodedString.append(nextChar);
                    }
            }
        }

        return encodedString.toString();
    }
}
