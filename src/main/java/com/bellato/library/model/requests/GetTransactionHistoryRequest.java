/*
 * Queries transactions by Start and Size, defaulting to 0 and 20, optionally narrowed by
 * transaction id or account.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import java.io.IOException;

public class GetTransactionHistoryRequest extends AuthBaseRequest
{
    public long start = 0;
    public long size = 20;
    public String accountUIN = null;
    public String transactionId = null;

    public String getURL()
    {
        return "/GetTransactions";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        writer.name("Start").value(start);
        writer.name("Size").value(size);

        // Null filters are left out of the body entirely instead of being sent as JSON null.
        if (transactionId != null)
            writer.name("TransactionId").value(transactionId);
        if (accountUIN != null)
            writer.name("AccountUIN").value(accountUIN);
    }
}
