/*
 * Sends current credentials, Username and Password from the parent, plus NewPassword to the
 * ChangePassword path.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import java.io.IOException;

public class ChangePasswordRequest extends AuthBaseRequest
{
    public String newPassword;

    @Override
    public String getURL()
    {
        return "/ChangePassword";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        writer.name("NewPassword").value(newPassword);
    }
}
