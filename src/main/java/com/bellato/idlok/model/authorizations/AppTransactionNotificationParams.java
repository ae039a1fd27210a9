/*
 * Extends transaction notification parsing to recognize a special form of the Merchant text. When
 * that text splits into exactly three semicolon-separated parts, the first part selects one of six
 * custom transaction kinds with matching approved and denied string resource ids. The other two
 * parts are kept as Custom1 and Custom2. AppTransactionAuthorizationParams copies Custom,
 * CustomYES and CustomNO to choose its result messages.
 */
package com.bellato.idlok.model.authorizations;

import com.bellato.idlok.R;
import com.bellato.library.model.notifications.TransactionNotificationParams;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Клас AppTransactionNotificationParams содержит параметры запроса на авторизацию одноразовой транзакции
 */
public class AppTransactionNotificationParams extends TransactionNotificationParams {

    /**
     * Codes are matched case-insensitively against the first Merchant part; ESC1 through ESC6 map
     * to Custom values 1 through 6.
     */
    private static final String TransactionNotificationParamsCustom1 = "ESC1";
    private static final String TransactionNotificationParamsCustom2 = "ESC2";
    private static final String TransactionNotificationParamsCustom3 = "ESC3";
    private static final String TransactionNotificationParamsCustom4 = "ESC4";
    private static final String TransactionNotificationParamsCustom5 = "ESC5";
    private static final String TransactionNotificationParamsCustom6 = "ESC6";

    /**
     * CustomYES – строка сообщения при успешном решении клиента
     */
    public int CustomYES;

    /**
     * CustomNO – строка сообщения при не успешном решении клиента
     */
    public int CustomNO;

    /**
     * Custom – код типа транзакции (0 – обычная транзакция)
     */
    public int Custom;

    public String Custom1;
    public String Custom2;

    /**
     * This constructor sets none of the custom fields itself.
     */
    public AppTransactionNotificationParams() {
    }

    public AppTransactionNotificationParams(String json) throws JSONException, ParseException {
        super(json);
    }

    @Override
    protected void readFromJSON(JSONObject json) throws JSONException, ParseException {
        super.readFromJSON(json);

        // Reset first so that Merchant text which does not match leaves the ordinary transaction
        // kind 0.
        Custom = 0;
        // The appended space keeps a trailing empty part from being dropped by split. For example,
        // "ESC1;x;" becomes "ESC1;x; " and splits into three parts instead of two. As a side
        // effect, the last part always ends with a space: "ESC2;x;y" yields "ESC2", "x" and "y ".
        String text = Merchant.concat(" ");
        String []separated = text.split(";");
        // Any other part count, such as a plain merchant name with no semicolons, leaves Custom at
        // 0 and Custom1 and Custom2 unchanged.
        if (separated.length == 3) {
            String custom = separated[0];
            Custom1 = separated[1];
            Custom2 = separated[2];
            // An unrecognized code still stores Custom1 and Custom2 but keeps Custom at 0.
            if (custom.equalsIgnoreCase(TransactionNotificationParamsCustom1)) {
                Custom = 1;
                CustomYES = R.string.text_application_access_approved;
                CustomNO = R.string.text_application_access_denied;
            } else if (custom.equalsIgnoreCase(TransactionNotificationParamsCustom2)) {
                Custom = 2;
                CustomYES = R.string.text_identity_approved;
                CustomNO = R.string.text_identity_denied;
            } else if (custom.equalsIgnoreCase(TransactionNotificationParamsCustom3)) {
                Custom = 3;
                CustomYES = R.string.text_transaction_eol_approved;
                CustomNO = R.string.text_transaction_eol_declined;
            } else if (custom.equalsIgnoreCase(TransactionNotificationParamsCustom4)) {
                Custom = 4;
                CustomYES = R.string.text_account_update_approved;
                CustomNO = R.string.text_account_update_denied;
            } else if (custom.equalsIgnoreCase(TransactionNotificationParamsCustom5)) {
                Custom = 5;
                CustomYES = R.string.text_order_approved;
                CustomNO = R.string.text_order_denied;
            } else if (custom.equalsIgnoreCase(TransactionNotificationParamsCustom6)) {
                Custom = 6;
                CustomYES = R.string.text_account_access_approved;
                CustomNO = R.string.text_account_access_denied;
            }
        }
    }
}
