/*
 * Holds one resource entry of a custom operation, read from JSON with empty-string and zero
 * defaults for absent keys.
 */
package com.bellato.library.model.objects;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomOperationResourceObject {
    private static final String CustomOperationResourceExternalId = "ExternalId";
    private static final String CustomOperationResourceName = "Name";
    private static final String CustomOperationResourceLocale = "Locale";
    private static final String CustomOperationResourceVersion = "Version";
    private static final String CustomOperationResourceContent = "Content";

    public String ExternalId;
    public String Name;
    public String Locale;
    public int Version;
    public String Content;

    public CustomOperationResourceObject() {

    }

    public CustomOperationResourceObject(JSONObject json) throws JSONException {
        ExternalId = json.optString(CustomOperationResourceExternalId, "");
        Name = json.optString(CustomOperationResourceName, "");
        Locale = json.optString(CustomOperationResourceLocale, "");
        Content = json.optString(CustomOperationResourceContent, "");
        // Version is 0 when the key is missing or when its value cannot be read as a number, for
        // example "abc".
        Version = json.optInt(CustomOperationResourceVersion, 0);
    }
}
