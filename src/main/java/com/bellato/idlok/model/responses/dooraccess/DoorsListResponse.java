/*
 * Parses a door list. After the base fields are read, each element of the data array becomes a
 * VisitorDoorObject in Doors, in array order.
 */
package com.bellato.idlok.model.responses.dooraccess;

import com.bellato.idlok.model.data.VisitorDoorObject;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DoorsListResponse extends BaseDoorResponse {
    private static final String DoorsListResponseData = "data";

    public ArrayList<VisitorDoorObject> Doors;

    public DoorsListResponse(String jsonString) throws JSONException, ParseException {
        
        super(jsonString);
        
        // Doors is created before the success check, so it is empty, never null, on a failed reply
        // or when the data array is missing.
        Doors = new ArrayList<VisitorDoorObject>();

        if (isSuccess()) {
            JSONObject obj = new JSONObject(jsonString);
            JSONArray array = obj.optJSONArray(DoorsListResponseData);

            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    // optJSONObject yields null for a non-object element, and that null is passed
                    // to VisitorDoorObject as it is.
                    JSONObject door = array.optJSONObject(i);
                    Doors.add(new VisitorDoorObject(door));
                }
            }
        }
    }
}
