/*
 * A one-field body that sends only the user's UIN on top of the base fields.
 */
package com.bellato.idlok.model.requests.visitorpasses;

import android.util.JsonWriter;

import com.bellato.library.model.requests.BaseRequest;

import java.io.IOException;

/**
 * Asks for the current visitor pass of the user.
 */
public class GetCurrentVisitorPassRequest extends BaseRequest
{
    public String uinIdComplete;

    @Override
    public String getURL()
    {
        return "GetCurrentVisitorPass";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        // A null UIN is written as JSON null and not left out.
        writer.name("uinIdComplete").value(uinIdComplete);
    }
}
