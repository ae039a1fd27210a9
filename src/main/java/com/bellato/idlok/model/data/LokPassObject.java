/*
 * Holds a pass linking a grantor, a visitor and an access point group over an effective period,
 * read from JSON keys named like the fields.
 */
package com.bellato.idlok.model.data;

import com.bellato.library.util.Util;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class LokPassObject {

    public String UUID;
    public String GrantorUUID;
    public String VisitorUUID;
    public String ApGroupUUID;
    public String ApDescription;
    public Date EffectiveFrom;
    public Date EffectiveTo;

    public LokPassObject() {
    }

    public LokPassObject(JSONObject jso) throws JSONException {
        // A null jso leaves every field null; a missing date key passes null to
        // Util.getDateFromBrivoString.
        if (jso != null) {
            UUID = jso.optString("UUID", "");
            GrantorUUID = jso.optString("GrantorUUID", "");
            VisitorUUID = jso.optString("VisitorUUID", "");
            ApGroupUUID = jso.optString("ApGroupUUID", "");
            ApDescription = jso.optString("ApDescription", "");
            EffectiveFrom = Util.getDateFromBrivoString(jso.optString("EffectiveFrom", null));
            EffectiveTo = Util.getDateFromBrivoString(jso.optString("EffectiveTo", null));
        }
    }
}
