/*
 * Sends credentials plus a Credential object to the CreateBiometricCredential path.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import com.bellato.library.model.objects.BiometricCredentialObject;

import java.io.IOException;

public class CreateBiometricCredentialRequest extends AuthBaseRequest
{
    public BiometricCredentialObject credential;

    private static final String BiometricCredentialRequestCredential = "Credential";

    public String getURL()
    {
        return "/CreateBiometricCredential";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        writer.name(BiometricCredentialRequestCredential);
        // The object brackets are opened and closed here, so credential.writeToJSON must write
        // only member names and values, not its own enclosing object.
        writer.beginObject();
        credential.writeToJSON(writer);
        writer.endObject();

    }


}
