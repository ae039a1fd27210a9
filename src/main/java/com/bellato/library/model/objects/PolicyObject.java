/*
 * Parses a named policy and its ordered list of rules, turning each rule element into a
 * RuleObject.
 */
package com.bellato.library.model.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PolicyObject {
    private static final String PolicyObjectName = "Name";
    private static final String PolicyObjectRules = "Rules";

    public String Name;
    public ArrayList<RuleObject> Rules;

    public PolicyObject() {
        Name = "";
        Rules = new ArrayList<>();
    }

    public PolicyObject(JSONObject json) throws JSONException {
        Name = json.optString(PolicyObjectName, "");
        Rules = new ArrayList<>();

        // Unlike the other keys, Rules is required: getJSONArray throws JSONException when it is
        // missing or is not an array. Elements that are not objects are skipped below.
        JSONArray jsonRules = json.getJSONArray(PolicyObjectRules);
        for (int i = 0; i < jsonRules.length(); i++) {
            JSONObject jsonRule = jsonRules.optJSONObject(i);
            if (jsonRule != null) {
                RuleObject rule = new RuleObject(jsonRule);
                Rules.add(rule);
            }
        }
    }
}
