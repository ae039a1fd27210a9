/*
 * Parses a response listing pre-authorizations on top of the common envelope fields. The list is
 * filled only when TotalCount is positive. A missing TotalCount reads as 0 and leaves the list
 * empty, while a positive count with no PreAuthorizations array throws JSONException.
 */
package com.bellato.library.model.responses;

import com.bellato.library.model.objects.PreAuthorizationObject;

import java.text.ParseException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetPreAuthorizationsResponse extends BaseResponse {

    private final static String GetPreAuthorizationsResponseTransactions = "PreAuthorizations";
    private static final String GetPreAuthorizationsResponseTotalCount = "TotalCount";

    public ArrayList<PreAuthorizationObject> PreAuthorizations;

    public GetPreAuthorizationsResponse(String response_data) throws JSONException, ParseException {
        super(response_data);
        PreAuthorizations = new ArrayList<>();


        JSONObject json = new JSONObject(response_data);
        long count = json.optLong(GetPreAuthorizationsResponseTotalCount);
        if (count > 0) {
            JSONArray jsonTransactions = json.getJSONArray(GetPreAuthorizationsResponseTransactions);
            // Items come from the array's actual length, not from TotalCount, so a count of 50
            // with 10 entries yields 10 objects. A non-object entry reaches the constructor as
            // null.
            for (int i = 0; i < jsonTransactions.length(); i++) {
                JSONObject jsonPreAuth = jsonTransactions.optJSONObject(i);
                PreAuthorizationObject historyItem = new PreAuthorizationObject(jsonPreAuth);
                PreAuthorizations.add(historyItem);
            }
        }
    }
}
