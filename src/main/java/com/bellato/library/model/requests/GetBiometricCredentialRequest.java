/*
 * Requests biometric credentials with the caller's credentials, optionally narrowed to one account
 * by AccountUIN.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import java.io.IOException;

public class GetBiometricCredentialRequest extends AuthBaseRequest
{
    public String accountUIN;

    private static final String GetBiometricCredentialRequestAccountUIN = "AccountUIN";

    public String getURL()
    {
        return "/GetBiometricCredential";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        // A null accountUIN drops the AccountUIN key altogether rather than sending JSON null.
        if (accountUIN != null)
            writer.name(GetBiometricCredentialRequestAccountUIN).value(accountUIN);
    }


}
