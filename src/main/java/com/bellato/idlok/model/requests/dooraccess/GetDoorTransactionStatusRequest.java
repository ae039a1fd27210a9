package com.bellato.idlok.model.requests.dooraccess;

import com.bellato.idlok.IDCompleteApplication;
import com.bellato.library.model.requests.BaseRequest;

/**
 * Asks the door-access service for the status of the last door transaction.
 */
public class GetDoorTransactionStatusRequest extends BaseRequest
{
    @Override
    public String getURL()
    {
        return IDCompleteApplication.doorAccessURL + "GetDoorTransactionStatus";
    }
}
