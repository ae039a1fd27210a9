/*
 * Reply to a pre-authorization notification. It also copies that notification's type so callers
 * can read it from the reply.
 */
package com.bellato.library.model.authorizations;

import com.bellato.library.model.notifications.PreAuthNotificationParams;

public class PreAuthAuthorizationParams extends AuthorizationResponse {

    public PreAuthNotificationParams.PreAuthNotificationType NotificationType;

    public PreAuthAuthorizationParams(PreAuthNotificationParams confirmation) {
        super(confirmation);
        NotificationType = confirmation.NotificationType;
    }
}
