package com.bellato.idlok.model.requests.visitorpasses;

import android.util.JsonWriter;

import com.bellato.library.model.requests.BaseRequest;

import java.io.IOException;

/**
 * Paged list of the visitor passes of an account; the subclasses name the side (granted or received).
 */
public class PassesRequest extends BaseRequest
{
    public String accountUIN;
    public long start;
    public long size;

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        writer.name("accountUIN").value(accountUIN);
        writer.name("start").value(start);
        writer.name("size").value(size);
    }
}
