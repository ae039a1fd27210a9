/*
 * Sends the account, one beacon and a verification flag as a single request body.
 */
package com.bellato.idlok.model.requests.dooraccess;

import android.util.JsonWriter;

import com.bellato.library.model.requests.BaseRequest;
import com.estimote.coresdk.recognition.packets.Beacon;

import java.io.IOException;

/**
 * Opens the door behind a beacon for the account; the beacon goes out as {"major":int,"minor":int}.
 */
public class UnlockByBeaconRequest extends BaseRequest
{
    public String accountUIN;
    public Beacon beacon;
    public boolean verification;

    @Override
    public String getURL()
    {
        return "UnlockByBeacon";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        writer.name("accountUIN").value(accountUIN);
        // After name() JsonWriter needs exactly one value, so the null case must write
        // nullValue(), giving "beacon":null; without it the next name() call would throw.
        writer.name("beacon");
        if (beacon != null)
        {
            writer.beginObject().name("major").value(beacon.getMajor()).name("minor").value(beacon.getMinor()).endObject();
        }
        else
        {
            writer.nullValue();
        }
        // A primitive boolean, so it is always sent, as false unless set.
        writer.name("verification").value(verification);
    }
}
