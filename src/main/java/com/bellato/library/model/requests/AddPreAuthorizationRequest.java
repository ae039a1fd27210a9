/*
 * Serializes a pre-authorization request: credentials, then the Info object under key Info, posted
 * to the AddPreAuthorization path.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import com.bellato.library.model.objects.PreAuthorizationObject;

import java.io.IOException;

public class AddPreAuthorizationRequest extends AuthBaseRequest
{
    public PreAuthorizationObject Info;

    @Override
    public String getURL()
    {
        return "/AddPreAuthorization";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        // No beginObject is written here, so Info.writeToJSON must emit the whole value, brackets
        // included.
        writer.name("Info");
        Info.writeToJSON(writer);
    }
}
