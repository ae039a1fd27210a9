/*
 * Supplies the app's user-facing texts for an add-account authorization. The accepted and canceled
 * messages are localized strings read through the given Context. A successful outcome is tagged
 * with a fixed notification action string.
 */
package com.bellato.idlok.model.authorizations;

import android.content.Context;

import com.bellato.idlok.R;
import com.bellato.library.model.authorizations.AddAccountAuthorizationParams;
import com.bellato.library.model.notifications.AddAccountNotificationParams;

public class AppAddAccountAuthorizationParams extends AddAccountAuthorizationParams {
    public AppAddAccountAuthorizationParams(AddAccountNotificationParams confirmation) {
        super(confirmation);
    }

    @Override
    public String getOKMessage(Context context) {
        return context.getString(R.string.text_add_account_eol_accepted);
    }

    @Override
    public String getCancelMessage(Context context) {
        return context.getString(R.string.text_add_account_eol_canceled);
    }

    @Override
    public String getOKNotification() {
        return "com.bellato.idcomplete.add.account.success";
    }

}
