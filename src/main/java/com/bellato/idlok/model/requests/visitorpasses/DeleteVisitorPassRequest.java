/*
 * Names the pass to delete by UUID, together with the UIN of the account asking.
 */
package com.bellato.idlok.model.requests.visitorpasses;

import android.util.JsonWriter;

import com.bellato.library.model.requests.BaseRequest;

import java.io.IOException;

/**
 * Revokes a pass the account granted.
 */
public class DeleteVisitorPassRequest extends BaseRequest
{
    public String uinIdComplete;
    public String UUID;

    @Override
    public String getURL()
    {
        return "DeleteVisitorPass";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        // Both keys are always sent, as JSON null when unset.
        writer.name("uinIdComplete").value(uinIdComplete);
        writer.name("UUID").value(UUID);
    }
}
