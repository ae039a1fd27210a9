/*
 * Posts to DeleteBiometricCredential with only app type and credentials in the body.
 */
package com.bellato.library.model.requests;

public class DeleteBiometricCredentialRequest extends AuthBaseRequest
{
    public String getURL()
    {
        return "/DeleteBiometricCredential";
    }


}
