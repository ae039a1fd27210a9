/*
 * A one-field request body that adds only the account UIN to the base fields.
 */
package com.bellato.idlok.model.requests.dooraccess;

import android.util.JsonWriter;

import com.bellato.library.model.requests.BaseRequest;

import java.io.IOException;

/**
 * Lists the doors (access point groups) the account can grant.
 */
public class EnumerateEntities extends BaseRequest
{
    public String accountUIN;

    @Override
    public String getURL()
    {
        // Bare method name, with no doorAccessURL prefix.
        return "EnumerateEntities";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        // A null UIN goes out as JSON null.
        writer.name("accountUIN").value(accountUIN);
    }
}
