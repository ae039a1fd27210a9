/*
 * Builds the AuthorizeTransaction body, which carries no username or password: operation Id, a
 * numeric result, a secret, and biometric data only for one protocol version.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import com.bellato.library.util.IDConfig;

import java.io.IOException;

public class AuthorizationRequest extends BaseRequest
{
    public String Id;
    public boolean Result;
    public String Secret;
    public String Version;
    public long BiometricDataType = 0;
    public String BiometricData = "";

    @Override
    public String getURL()
    {
        return "/AuthorizeTransaction";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);
        writer.name("Id").value(this.Id);
        // The boolean becomes a number: true sends 1 and false sends 0.
        writer.name("Result").value(this.Result ? 1:0);
        writer.name("Secret").value(this.Secret);
        // Version must be set before serialization; the match ignores case, and for any other
        // version both biometric keys are left out.
        if (this.Version.equalsIgnoreCase(IDConfig.PROTOCOL_VERSION_27))
        {
            writer.name("BiometricDataType").value(this.BiometricDataType);
            writer.name("BiometricData").value(this.BiometricData);
        }
    }
}
