/*
 * Sends credentials plus the account's UIN and the new display name, taken from the name field, to
 * the SetAccountDisplayName path.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import java.io.IOException;

public class ChangeAccountDisplayNameRequest extends AuthBaseRequest
{
    public String uin;
    public String name;

    @Override
    public String getURL()
    {
        return "/SetAccountDisplayName";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        writer.name("UIN").value(uin);
        writer.name("DisplayName").value(name);
    }
}
