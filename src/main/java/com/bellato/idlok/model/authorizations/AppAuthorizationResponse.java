/*
 * Maps a generic authorization response to localized approved and declined transaction texts read
 * through the given Context.
 */
package com.bellato.idlok.model.authorizations;

import android.content.Context;

import com.bellato.idlok.R;
import com.bellato.library.model.authorizations.AuthorizationResponse;
import com.bellato.library.model.notifications.BaseNotificationParams;

public class AppAuthorizationResponse extends AuthorizationResponse {

    public AppAuthorizationResponse(BaseNotificationParams notification) {
        super(notification);
    }

    @Override
    public String getOKMessage(Context context) {
        return context.getString(R.string.text_transaction_eol_approved);
    }

    @Override
    public String getCancelMessage(Context context) {
        return context.getString(R.string.text_transaction_eol_declined);
    }

    @Override
    public String getOKNotification() {
        // Null here means no success notification action is attached, unlike the add-account
        // variant.
        return null;
    }
}
