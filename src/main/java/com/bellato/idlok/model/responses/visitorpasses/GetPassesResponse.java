/*
 * Parses a list of visitor passes. Once Result is OK, each element of the data array becomes a
 * VisitorPassObject in data, in array order.
 */
package com.bellato.idlok.model.responses.visitorpasses;

import com.bellato.idlok.model.data.VisitorPassObject;
import com.bellato.idlok.model.responses.dooraccess.BaseDoorResponse;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPassesResponse extends BaseDoorResponse {

    public ArrayList<VisitorPassObject> data;

    public GetPassesResponse(String jsonString) throws JSONException, ParseException {
        super(jsonString);

        // data is set before the success check, so callers get an empty list, never null, on a
        // failed reply or when the array is absent.
        data = new ArrayList<>();

        if (isSuccess()) {
            JSONObject obj = new JSONObject(jsonString);
            JSONArray array = obj.optJSONArray("data");

            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    JSONObject livePass = array.optJSONObject(i);
                    data.add(new VisitorPassObject(livePass));
                }
            }
        }
    }
}
