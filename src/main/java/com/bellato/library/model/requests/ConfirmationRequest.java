/*
 * Answers a pending operation described by a BaseResponse: it copies the OperationId, marks
 * acceptance or rejection, and posts with credentials to ConfirmOperation.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import com.bellato.library.model.responses.BaseResponse;

import java.io.IOException;

public class ConfirmationRequest extends AuthBaseRequest
{
    public String Id;
    public int Result;
    public String Secret;
    public long BiometricDataType = 0;
    public String BiometricData = "";

    /**
     * Rejection: Result 0 and an empty Secret, so the key carries "" rather than null.
     */
    public ConfirmationRequest(BaseResponse info)
    {
        Id = info.OperationId;
        Result = 0;
        Secret = "";
    }

    /**
     * Acceptance: Result 1. The secret is kept only when ConfirmationType is OTP; otherwise Secret
     * stays null and goes out as JSON null.
     */
    public ConfirmationRequest(BaseResponse info, String secret)
    {
        Id = info.OperationId;
        Result = 1;
        if (info.ConfirmationType == BaseResponse.OTP)
            Secret = secret;
    }

    @Override
    public String getURL()
    {
        return "/ConfirmOperation";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        // The biometric keys are always sent, as 0 and "" unless a caller assigns them after
        // construction.
        super.writeToJSON(writer);
        writer.name("Id").value(this.Id);
        writer.name("Result").value(this.Result);
        writer.name("Secret").value(this.Secret);
        writer.name("BiometricDataType").value(this.BiometricDataType);
        writer.name("BiometricData").value(this.BiometricData);
    }
}
