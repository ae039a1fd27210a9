/*
 * Logs in by posting only app type and credentials to GetStatus.
 */
package com.bellato.library.model.requests;

public class LoginRequest extends AuthBaseRequest
{
    public String getURL()
    {
        return "/GetStatus";
    }
}
