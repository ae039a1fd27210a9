/*
 * Authorization reply for a set-policy notification; it keeps the inherited JSON building and
 * endpoint.
 */
package com.bellato.library.model.authorizations;

import com.bellato.library.model.notifications.SetPolicyNotificationParams;

public class SetPolicyAuthorizationParams extends AuthorizationResponse {

    public SetPolicyAuthorizationParams(SetPolicyNotificationParams confirmation) {
        super(confirmation);
    }
}
