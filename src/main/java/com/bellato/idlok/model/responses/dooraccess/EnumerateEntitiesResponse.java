/*
 * Parses the same data array of door objects as the door list reply. It reads no Result field, so
 * Doors is filled whatever status the server reports.
 */
package com.bellato.idlok.model.responses.dooraccess;

import com.bellato.idlok.model.data.VisitorDoorObject;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnumerateEntitiesResponse {
    private static final String EnumerateEntitiesResponseData = "data";

    public ArrayList<VisitorDoorObject> Doors;

    public EnumerateEntitiesResponse(String jsonString) throws JSONException, ParseException {
        // Doors starts empty, so a reply without a data array gives an empty list, not null.
        Doors = new ArrayList<VisitorDoorObject>();

        JSONObject obj = new JSONObject(jsonString);
        JSONArray array = obj.optJSONArray(EnumerateEntitiesResponseData);

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject door = array.optJSONObject(i);
                Doors.add(new VisitorDoorObject(door));
            }
        }
    }
}
