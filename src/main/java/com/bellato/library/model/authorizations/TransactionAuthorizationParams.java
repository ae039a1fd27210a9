package com.bellato.library.model.authorizations;

import com.bellato.library.model.notifications.TransactionNotificationParams;

/**
 * This class is used to send parameters for transactions.
 */
public class TransactionAuthorizationParams extends AuthorizationResponse {

    public TransactionAuthorizationParams(TransactionNotificationParams transaction) {
        super(transaction);
    }

    /**
     * Transaction replies go to /AuthorizeTransaction rather than /ConfirmOperation.
     */
    @Override
    public String getURL() {
        return "/AuthorizeTransaction";
    }
}
