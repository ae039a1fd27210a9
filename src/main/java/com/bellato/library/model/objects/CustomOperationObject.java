/*
 * Parses a custom operation and its list of localized resources from JSON, handing each array
 * element to CustomOperationResourceObject.
 */
package com.bellato.library.model.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CustomOperationObject {
    private static final String CustomOperationExternalId = "ExternalId";
    private static final String CustomOperationCustomerName = "CustomerName";
    private static final String CustomOperationName = "Name";
    private static final String CustomOperationResources = "Resources";

    public String ExternalId;
    public String CustomerName;
    public String Name;
    public ArrayList<CustomOperationResourceObject> Resources;

    public CustomOperationObject() {

    }

    public CustomOperationObject(JSONObject json) throws JSONException {
        ExternalId = json.optString(CustomOperationExternalId, "");
        CustomerName = json.optString(CustomOperationCustomerName, "");
        Name = json.optString(CustomOperationName, "");
        // The list is created before the array is read, so Resources is empty rather than null
        // when the key is missing or is not an array.
        Resources = new ArrayList<>();

        JSONArray jsonResources = json.optJSONArray(CustomOperationResources);
        if (jsonResources != null) {
            for (int i = 0; i < jsonResources.length(); i++) {
                // Elements that are not JSON objects, such as a bare string or number, are skipped
                // rather than failing the parse, so the list can be shorter than the array.
                JSONObject jsonResource = jsonResources.optJSONObject(i);
                if (jsonResource != null) {
                    CustomOperationResourceObject customOperationResourceObject = new CustomOperationResourceObject(jsonResource);
                    Resources.add(customOperationResourceObject);
                }
            }
        }
    }
}
