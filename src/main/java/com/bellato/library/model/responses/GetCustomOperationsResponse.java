/*
 * Reads a reply's JSON text into a list of custom operation objects. The base class first gets the
 * same text, then the "CustomOperations" array is parsed again here, one object per entry.
 */
package com.bellato.library.model.responses;

import com.bellato.library.model.objects.CustomOperationObject;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetCustomOperationsResponse extends BaseResponse {

    private static final String GetCustomOperationsResponseCustomOperations = "CustomOperations";

    public ArrayList<CustomOperationObject> CustomOperations;

    public GetCustomOperationsResponse(String response_data) throws JSONException, ParseException {
        super(response_data);
        // The list is created before parsing, so it is empty, never null, when the reply has no
        // operations.
        CustomOperations = new ArrayList<>();

        JSONObject json = new JSONObject(response_data);
        // optJSONArray gives null when the key is missing or is not an array, and then the list
        // stays empty.
        JSONArray jsonOperations = json.optJSONArray(GetCustomOperationsResponseCustomOperations);
        if (jsonOperations != null) {
            for (int i = 0; i < jsonOperations.length(); i++) {
                // optJSONObject gives null for an entry that is not an object, so a number or
                // string in the array is skipped.
                JSONObject jsonOperation = jsonOperations.optJSONObject(i);
                if (jsonOperation != null) {
                    CustomOperations.add(new CustomOperationObject(jsonOperation));
                }
            }
        }
    }
}
