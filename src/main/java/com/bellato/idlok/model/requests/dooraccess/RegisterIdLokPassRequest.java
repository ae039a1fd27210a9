/*
 * Builds a pass registration body from the visitor's UIN, contact details, group id and a validity
 * window.
 */
package com.bellato.idlok.model.requests.dooraccess;

import android.util.JsonWriter;

import com.bellato.library.model.requests.BaseRequest;
import com.bellato.library.util.Util;

import java.io.IOException;
import java.util.Date;

/**
 * Registers a visitor pass for one access point group; the dates go in the Brivo format (UTC).
 */
public class RegisterIdLokPassRequest extends BaseRequest
{
    public String uinIdComplete;
    public String userEmail;
    public String userPhoneNumber;
    /**
     * The capitalised names are written as the JSON keys exactly as spelled here.
     */
    public String AccessPointGroupId;
    public Date EffectiveFrom;
    public Date EffectiveTo;

    @Override
    public String getURL()
    {
        return "RegisterIdLokPass";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        // String fields are written even when null, which gives JSON null for that key.
        writer.name("uinIdComplete").value(uinIdComplete);
        writer.name("userEmail").value(userEmail);
        writer.name("userPhoneNumber").value(userPhoneNumber);
        writer.name("AccessPointGroupId").value(AccessPointGroupId);
        // Each date is formatted only when set; a missing date is sent as null instead of being
        // passed to Util.formatDateToBrivo, and the window runs from EffectiveFrom to EffectiveTo.
        writer.name("EffectiveFrom").value(EffectiveFrom != null ? Util.formatDateToBrivo(EffectiveFrom) : null);
        writer.name("EffectiveTo").value(EffectiveTo != null ? Util.formatDateToBrivo(EffectiveTo) : null);
    }
}
