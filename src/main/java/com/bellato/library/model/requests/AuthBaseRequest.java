/*
 * Adds Username and Password to each subclass's body; subclasses call super first, so these keys
 * follow ApplicationTypeName and come before their own fields.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import java.io.IOException;

public class AuthBaseRequest extends BaseRequest
{
    public String username;
    public String password;


    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        writer.name("Username").value(username);
        writer.name("Password").value(password);
    }
}
