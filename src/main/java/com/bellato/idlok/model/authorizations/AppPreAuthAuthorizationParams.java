/*
 * Chooses localized texts for pre-authorization outcomes using the inherited NotificationType.
 * Adding and deleting each have their own accepted and canceled strings.
 */
package com.bellato.idlok.model.authorizations;

import android.content.Context;

import com.bellato.idlok.R;
import com.bellato.library.model.authorizations.PreAuthAuthorizationParams;
import com.bellato.library.model.notifications.PreAuthNotificationParams;

public class AppPreAuthAuthorizationParams extends PreAuthAuthorizationParams {
    public AppPreAuthAuthorizationParams(PreAuthNotificationParams confirmation) {
        super(confirmation);
    }

    @Override
    public String getOKMessage(Context context) {
        // Any type other than add or delete falls through the switch and yields the empty string,
        // not null.
        String result = "";
        switch (NotificationType) {
            case PreAuthAddNotification:
                result = context.getString(R.string.text_add_pre_authorization_eol_accepted);
                break;

            case PreAuthDeleteNotification:
                result = context.getString(R.string.text_delete_pre_authorization_eol_accepted);
                break;
        }
        return result;
    }

    @Override
    public String getCancelMessage(Context context) {
        // Same fallback as getOKMessage: unmatched types give the empty string.
        String result = "";
        switch (NotificationType) {
            case PreAuthAddNotification:
                result = context.getString(R.string.text_add_pre_authorization_eol_canceled);
                break;

            case PreAuthDeleteNotification:
                result = context.getString(R.string.text_delete_pre_authorization_eol_canceled);
                break;
        }
        return result;
    }

    @Override
    public String getOKNotification() {
        // The same action string is returned for both add and delete outcomes, because this method
        // does not look at NotificationType.
        return  "com.bellato.idcomplete.add.preauthorization.success";
    }

}
