/*
 * Asks for a notification to be resent for OperationId; it extends BaseRequest, so no username or
 * password is sent.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import java.io.IOException;

public class ResendNotificationRequest extends BaseRequest
{
    public String OperationId;

    @Override
    public String getURL()
    {
        return "/ResendNotification";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        writer.name("OperationId").value(OperationId);
    }
}
