/*
 * Root of the request hierarchy: getURL gives the endpoint path and getJSON renders one JSON
 * object by running the overridable writeToJSON chain between beginObject and endObject.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import java.io.IOException;
import java.io.StringWriter;

public class BaseRequest
{
    public String apptype;

    public String getURL()
    {
        return "/";
    }

    public String getJSON()
    {
        StringWriter out = new StringWriter();
        JsonWriter writer = new JsonWriter(out);

        try
        {
            writer.beginObject();
            writeToJSON(writer);
            writer.endObject();
        }
        catch (Exception e)
        {
            e.printStackTrace();
            return "";
        }

        return out.toString();
    }

    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        writer.name("ApplicationTypeName").value(apptype);
    }
}
