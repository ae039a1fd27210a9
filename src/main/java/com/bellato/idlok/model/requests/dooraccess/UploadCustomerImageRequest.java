/*
 * Holds the face picture already encoded, so the body carries only text.
 */
package com.bellato.idlok.model.requests.dooraccess;

import android.util.Base64;
import android.util.JsonWriter;

import com.bellato.idlok.IDCompleteApplication;
import com.bellato.library.model.requests.BaseRequest;

import java.io.IOException;

/**
 * Sends the account holder's face picture (JPEG, as Base64 in "faceImage") to the door-access service.
 */
public class UploadCustomerImageRequest extends BaseRequest
{
    public String accountUIN;

    /**
     * Filled only through setFaceImage; it stays null until that method gets a non-null array.
     */
    private String faceImage;

    public void setFaceImage(byte[] image)
    {
        // The encoding happens at call time, so later changes to the array do not reach the
        // request; NO_WRAP keeps the text on one line, and 3 bytes become 4 characters.
        faceImage = image != null ? Base64.encodeToString(image, Base64.NO_WRAP) : null;
    }

    @Override
    public String getURL()
    {
        return IDCompleteApplication.doorAccessURL + "UploadCustomerImage";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        writer.name("accountUIN").value(accountUIN);
        writer.name("faceImage").value(faceImage);
    }
}
