/*
 * Turns a list of accounts into an array of UINs only; no other AccountObject field is sent.
 */
package com.bellato.idlok.model.requests.dooraccess;

import android.util.JsonWriter;

import com.bellato.idlok.IDCompleteApplication;
import com.bellato.library.model.objects.AccountObject;
import com.bellato.library.model.requests.BaseRequest;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Asks which of the accounts open doors; each account goes out as {"UIN":...}.
 */
public class CheckDoorAccountsRequest extends BaseRequest
{
    public ArrayList<AccountObject> Accounts;

    @Override
    public String getURL()
    {
        return IDCompleteApplication.doorAccessURL + "CheckDoorAccounts";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        // The key is always written, so a null list gives "Accounts":[] rather than a missing key
        // or null.
        writer.name("Accounts").beginArray();
        if (Accounts != null)
        {
            for (AccountObject account : Accounts)
            {
                // Two accounts give [{"UIN":"a"},{"UIN":"b"}]; entries must not be null, but a
                // null UIN is written as {"UIN":null}.
                writer.beginObject().name("UIN").value(account.UIN).endObject();
            }
        }
        writer.endArray();
    }
}
