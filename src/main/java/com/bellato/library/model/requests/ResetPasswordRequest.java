/*
 * Resets a password without a current one: it extends BaseRequest and sends its own Username with
 * date of birth, secret and phone number, plus NewPassword.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ResetPasswordRequest extends BaseRequest
{
    public String username;
    public Date dob;
    public String secret;
    public String phoneNumber;
    public String password;

    public String getURL()
    {
        return "/ResetPassword";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        writer.name("Username").value(username);
        // dob must be non-null and is sent as yyyyMMdd; the secret goes under SSN and password
        // under NewPassword.
        writer.name("DOB").value(new SimpleDateFormat("yyyyMMdd").format(dob));
        writer.name("SSN").value(secret);
        writer.name("PhoneNumber").value(phoneNumber);
        writer.name("NewPassword").value(password);
    }
}
