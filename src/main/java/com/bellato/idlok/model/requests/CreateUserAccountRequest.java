/*
 * Writes eight visitor fields into the request JSON as plain strings, after the fields of
 * BaseRequest.
 */
package com.bellato.idlok.model.requests;

import android.util.JsonWriter;

import com.bellato.library.model.requests.BaseRequest;

import java.io.IOException;

/**
 * Creates the visitor's user on the door-access service; the reply gives its UUID.
 */
public class CreateUserAccountRequest extends BaseRequest
{
    public String firstName;
    public String middleName;
    public String lastName;
    public String countryCode;
    public String phoneNumber;
    public String userEmail;
    public String dob;
    public String carPlateNumber;

    @Override
    public String getURL()
    {
        // Returned as the bare method name, without the IDCompleteApplication.doorAccessURL prefix
        // that CheckDoorAccountsRequest adds.
        return "CreateUserAccount";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        // Every key is written even when its field is null, because JsonWriter emits a null string
        // as JSON null, so the body always carries all eight keys.
        writer.name("firstName").value(firstName);
        writer.name("middleName").value(middleName);
        writer.name("lastName").value(lastName);
        writer.name("countryCode").value(countryCode);
        writer.name("phoneNumber").value(phoneNumber);
        writer.name("userEmail").value(userEmail);
        writer.name("dob").value(dob);
        writer.name("carPlateNumber").value(carPlateNumber);
    }
}
