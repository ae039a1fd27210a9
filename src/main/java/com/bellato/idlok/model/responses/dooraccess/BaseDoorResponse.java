/*
 * Common base for door and pass replies: it reads Result, Status and Info from a JSON string, and
 * subclasses call isSuccess to decide whether to parse their own fields.
 */
package com.bellato.idlok.model.responses.dooraccess;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseDoorResponse {
    public String Result;
    public String Status;
    public String Info;

    public BaseDoorResponse(String jsonString) throws JSONException, ParseException {
        JSONObject obj = new JSONObject(jsonString);

        // A missing key becomes an empty string, so isSuccess returns false rather than throwing
        // when Result is absent.
        Result = obj.optString("Result", "");
        Status = obj.optString("Status", "");
        Info = obj.optString("Info", "");
    }

    public boolean isSuccess() {
        // The check ignores case, so "ok" and "Ok" also count as success.
        return Result.equalsIgnoreCase("OK");
    }
}
