/*
 * Starts a sync for one account by sending credentials and the account's UIN; account must be
 * non-null, and no other account fields go out.
 */
package com.bellato.library.model.requests;

import android.util.JsonWriter;

import com.bellato.library.model.objects.AccountObject;

import java.io.IOException;

public class SyncFromExternalSystem extends AuthBaseRequest
{
    public AccountObject account;

    @Override
    public String getURL()
    {
        return "/SyncFromExternalSystem";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        writer.name("UIN").value(account.UIN);
    }
}
