/*
 * Links two UUIDs for an account in one request body, with no dates or contact details.
 */
package com.bellato.idlok.model.requests.visitorpasses;

import android.util.JsonWriter;

import com.bellato.library.model.requests.BaseRequest;

import java.io.IOException;

/**
 * Grants the visitor user (innerUUID) access to a door (outerUUID) of the account.
 */
public class GrantAccess2VisitorRequest extends BaseRequest
{
    public String accountUIN;
    public String outerUUID;
    public String innerUUID;

    @Override
    public String getURL()
    {
        return "GrantAccess2Visitor";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        // All three keys are always written, and an unset one becomes JSON null; outerUUID and
        // innerUUID must not be swapped, since the server tells them apart only by key.
        writer.name("accountUIN").value(accountUIN);
        writer.name("outerUUID").value(outerUUID);
        writer.name("innerUUID").value(innerUUID);
    }
}
