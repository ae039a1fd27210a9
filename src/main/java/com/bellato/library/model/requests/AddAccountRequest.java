/*
 * Builds the JSON body for the AddAccount path: app type and credentials from the parent chain,
 * then date of birth, secret, phone number, UIN and PAK.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class AddAccountRequest extends AuthBaseRequest
{
    private static final String AuthBaseRequestPhoneNumber = "PhoneNumber";
    private static final String AuthBaseRequestDOB = "DOB";
    private static final String AuthBaseRequestSSN = "SSN";
    private static final String AuthBaseRequestUIN = "UIN";
    private static final String AuthBaseRequestPAK = "PAK";

    public String phoneNumber;
    public Date dob;
    public String secret;
    public String uin;
    public String pak;

    public String getURL()
    {
        return "/AddAccount";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        // DOB goes out as yyyyMMdd text in the device's default time zone, e.g. 7 March 1985
        // becomes 19850307; a null date is sent as JSON null.
        if (dob != null)
            writer.name(AuthBaseRequestDOB).value(new SimpleDateFormat("yyyyMMdd").format(dob));
        else
            writer.name(AuthBaseRequestDOB).nullValue();
        // Empty strings are treated like null, so the SSN and PhoneNumber keys are always present
        // but hold null rather than "".
        if (secret != null && secret.length() > 0)
            writer.name(AuthBaseRequestSSN).value(secret);
        else
            writer.name(AuthBaseRequestSSN).nullValue();

        if (phoneNumber != null && phoneNumber.length() > 0)
            writer.name(AuthBaseRequestPhoneNumber).value(phoneNumber);
        else
            writer.name(AuthBaseRequestPhoneNumber).nullValue();

        writer.name(AuthBaseRequestUIN).value(uin);
        writer.name(AuthBaseRequestPAK).value(pak);
    }

}
