/*
 * Collects doors grouped by beacon. The data array holds one object per entry, each with its own
 * BeaconAPs array, and the doors of every group are appended to one flat Doors list in order.
 */
package com.bellato.idlok.model.responses.dooraccess;

import com.bellato.idlok.model.data.VisitorDoorObject;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ListDoorsByBeaconResponse extends BaseDoorResponse {
    private static final String AccessPointListResponseData = "BeaconAPs";
    private static final String DoorsListResponseData = "data";

    public ArrayList<VisitorDoorObject> Doors;

    public ListDoorsByBeaconResponse(String jsonString) throws JSONException, ParseException {
        super(jsonString);

        Doors = new ArrayList<VisitorDoorObject>();

        // Unlike the door list reply, this reads the arrays without checking isSuccess, so doors
        // are collected even when Result is not OK.
        JSONObject obj = new JSONObject(jsonString);
        JSONArray data = obj.optJSONArray(DoorsListResponseData);

        if (data != null) {
            for (int i = 0; i < data.length(); i++) {
                JSONObject dataObject = data.optJSONObject(i);
                JSONArray doors = dataObject.optJSONArray(AccessPointListResponseData);
                // An entry without a BeaconAPs array adds nothing. For example, data
                // [{BeaconAPs:[a,b]},{}] gives Doors [a,b].
                if (doors != null) {
                    for (int j = 0; j < doors.length(); j++) {
                        JSONObject door = doors.optJSONObject(j);
                        Doors.add(new VisitorDoorObject(door));
                    }
                }
            }
        }
    }
}
