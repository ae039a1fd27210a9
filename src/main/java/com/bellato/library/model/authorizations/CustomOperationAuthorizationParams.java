/*
 * Reply to a custom-operation notification. It overrides only the endpoint, posting to
 * `/AuthorizeTransaction` instead of the inherited `/ConfirmOperation`.
 */
package com.bellato.library.model.authorizations;

import com.bellato.library.model.notifications.CustomOperationNotificationParams;

public class CustomOperationAuthorizationParams extends AuthorizationResponse {

    private CustomOperationNotificationParams mTransaction;

    public CustomOperationAuthorizationParams(CustomOperationNotificationParams transaction) {
        super(transaction);
    }

    @Override
    public String getURL() {
        return "/AuthorizeTransaction";
    }
}
