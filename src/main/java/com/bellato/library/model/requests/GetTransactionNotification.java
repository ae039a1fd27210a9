/*
 * Fetches one transaction notification by id, sent as Id with credentials to the
 * GetTransactionNotification path.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import java.io.IOException;

public class GetTransactionNotification extends AuthBaseRequest
{
    public String id;

    public String getURL()
    {
        return "/GetTransactionNotification";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        writer.name("Id").value(id);
    }
}
