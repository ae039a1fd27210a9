/*
 * Sends the seen beacons by identity only; nothing else a Beacon carries goes into the body.
 */
package com.bellato.idlok.model.requests.dooraccess;

import android.util.JsonWriter;

import com.bellato.idlok.IDCompleteApplication;
import com.bellato.library.model.requests.BaseRequest;
import com.estimote.coresdk.recognition.packets.Beacon;

import java.io.IOException;
import java.util.ArrayList;

/**
 * Asks for the doors behind beacons; each beacon goes out as {"major":int,"minor":int}.
 */
public class GetAccessPointListByBeaconRequest extends BaseRequest
{
    public ArrayList<Beacon> Beacons;

    @Override
    public String getURL()
    {
        return IDCompleteApplication.doorAccessURL + "GetAccessPointListByBeacon";
    }

    @Override
    protected void writeToJSON(JsonWriter writer) throws IOException
    {
        super.writeToJSON(writer);

        // The array is always opened and closed, so a null list gives "Beacons":[] and the JSON
        // stays balanced.
        writer.name("Beacons").beginArray();
        if (Beacons != null)
        {
            for (Beacon beacon : Beacons)
            {
                // Major and minor go out as JSON numbers, so one beacon with major 1 and minor 2
                // gives [{"major":1,"minor":2}]; entries must not be null.
                writer.beginObject().name("major").value(beacon.getMajor()).name("minor").value(beacon.getMinor()).endObject();
            }
        }
        writer.endArray();
    }
}
