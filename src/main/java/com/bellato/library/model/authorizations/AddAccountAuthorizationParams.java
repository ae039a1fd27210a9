/*
 * Authorization reply for an add-account notification; it keeps the inherited JSON building and
 * endpoint.
 */
package com.bellato.library.model.authorizations;

import com.bellato.library.model.notifications.AddAccountNotificationParams;

public class AddAccountAuthorizationParams extends AuthorizationResponse {

    public AddAccountAuthorizationParams(AddAccountNotificationParams confirmation) {
        super(confirmation);
    }
}
