/*
 * Takes the result texts for a custom operation from the notification rather than from resources:
 * the Success field on approval and the Failure field on cancellation. The Context argument is
 * therefore not used.
 */
package com.bellato.idlok.model.authorizations;

import android.content.Context;

import com.bellato.library.model.authorizations.CustomOperationAuthorizationParams;
import com.bellato.library.model.notifications.CustomOperationNotificationParams;

public class AppCustomOperationAuthorizationParams extends CustomOperationAuthorizationParams {
    public AppCustomOperationAuthorizationParams(CustomOperationNotificationParams confirmation) {
        super(confirmation);
    }

    @Override
    public String getOKMessage(Context context) {
        CustomOperationNotificationParams params = (CustomOperationNotificationParams) notification;
        return params.Success;
    }

    @Override
    public String getCancelMessage(Context context) {
        CustomOperationNotificationParams params = (CustomOperationNotificationParams) notification;
        return params.Failure;
    }

    @Override
    public String getOKNotification() {
        // A success action is produced only for the identity-verification subtype. The comparison
        // ignores case, and a null Subtype yields null rather than an exception.
        return notification.Subtype != null &&
                notification.Subtype.compareToIgnoreCase(CustomOperationNotificationParams.SubtypeVerifyIdentity) == 0 ? "com.bellato.idcomplete.identity.verified" : null;
    }

}
