/*
 * Sets the pincode by sending it as Pincode together with current credentials to the SetPincode
 * path.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import java.io.IOException;

public class SetPincodeRequest extends AuthBaseRequest
{
    public String pincode;

    @Override
    public String getURL()
    {
        return "/SetPincode";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        writer.name("Pincode").value(pincode);
    }
}
