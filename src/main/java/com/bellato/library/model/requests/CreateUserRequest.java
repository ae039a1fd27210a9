/*
 * Builds the CreateUser body: credentials, personal details, the registering device's name, type,
 * push id and public key, and a pincode.
 */
package com.bellato.library.model.requests;

import android.os.Build;
import android.util.JsonWriter;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CreateUserRequest extends AuthBaseRequest
{
    public Date dob;
    public String email;
    public String phoneNumber;
    public String secret;
    /**
     * Defaults to the device model reported by the platform; deviceType defaults to 0.
     */
    public String deviceName = Build.MODEL;
    public long deviceType = 0;
    public String devicePushId;
    public String devicePublicKey;
    public String pincode;


    public String getURL()
    {
        return "/CreateUser";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        // dob must be non-null; it is sent as yyyyMMdd, e.g. 9 November 2001 becomes 20011109. The
        // secret field goes out under key SSN.
        writer.name("DOB").value(new SimpleDateFormat("yyyyMMdd").format(dob));
        writer.name("SSN").value(secret);
        writer.name("PhoneNumber").value(phoneNumber);
        writer.name("Email").value(email);
        writer.name("DeviceName").value(deviceName);
        writer.name("DeviceType").value(deviceType);
        writer.name("DevicePushId").value(devicePushId);
        writer.name("DevicePublicKey").value(devicePublicKey);
        writer.name("Pincode").value(pincode);
    }
}
