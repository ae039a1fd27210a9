package com.bellato.idlok.model.authorizations;

import android.content.Context;

import com.bellato.idlok.R;
import com.bellato.library.model.authorizations.TransactionAuthorizationParams;

/**
 * Класс AppTransactionAuthorizationParams содержит параметры запроса и ответа на авторизацию одноразовой транзакции
 */
public class AppTransactionAuthorizationParams extends TransactionAuthorizationParams {
    /**
     * Custom – код типа транзакции (0 – обычная транзакция)
     */
    public int Custom;
    /**
     * CustomNO – строка сообщения при не успешном решении клиента
     */
    public int CustomNO;
    /**
     * CustomYES – строка сообщения при успешном решении клиента
     */
    public int CustomYES;

    public AppTransactionAuthorizationParams(AppTransactionNotificationParams transaction) {
        super(transaction);
        // The code and resource ids are copied once, so later changes to the notification object
        // are not seen here.
        Custom = transaction.Custom;
        CustomYES = transaction.CustomYES;
        CustomNO = transaction.CustomNO;
    }

    @Override
    public String getOKMessage(Context context) {
        // Custom 0 uses the default text. Otherwise CustomYES and CustomNO are string resource ids
        // set in readFromJSON, not message text.
        return Custom == 0 ? context.getString(R.string.text_transaction_eol_approved) : context.getString(CustomYES);
    }

    @Override
    public String getCancelMessage(Context context) {
        return Custom == 0 ? context.getString(R.string.text_transaction_eol_declined) : context.getString(CustomNO);
    }

    @Override
    public String getOKNotification() {
        // Null means transactions have no success notification name.
        return null;
    }
}
