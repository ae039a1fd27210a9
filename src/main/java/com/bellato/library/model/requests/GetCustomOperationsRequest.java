/*
 * Asks the GetCustomOperations path for operations, sending credentials and the customername field
 * under CustomerName.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import java.io.IOException;

public class GetCustomOperationsRequest extends AuthBaseRequest
{
    public String customername;

    @Override
    public String getURL()
    {
        return "/GetCustomOperations";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        writer.name("CustomerName").value(customername);
    }
}
