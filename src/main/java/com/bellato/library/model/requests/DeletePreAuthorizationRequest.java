/*
 * Cancels a pre-authorization: the Id field is sent as PreAuthorizationId alongside credentials,
 * to the CancelPreAuthorization path.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import java.io.IOException;

public class DeletePreAuthorizationRequest extends AuthBaseRequest
{
    public String Id;

    @Override
    public String getURL()
    {
        return "/CancelPreAuthorization";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        writer.name("PreAuthorizationId").value(Id);
    }
}
