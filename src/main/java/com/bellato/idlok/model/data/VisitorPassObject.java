/*
 * Carries a visitor pass: the access point description, visitor and grantor names, grantor and
 * access point UUIDs, and an effective period. It is filled from a JSON object or from a Parcel
 * and written back to a Parcel so it can move between Android components.
 */
package com.bellato.idlok.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.bellato.library.util.Util;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorPassObject implements Parcelable {

    public static final Creator<VisitorPassObject> CREATOR = new Creator<VisitorPassObject>() {
        @Override
        public VisitorPassObject createFromParcel(Parcel in) {
            return new VisitorPassObject(in);
        }

        @Override
        public VisitorPassObject[] newArray(int size) {
            return new VisitorPassObject[size];
        }
    };

    public String UUID;
    public String ApDescription;
    public String VisitorFirstName;
    public String VisitorLastName;
    public String GrantorFirstName;
    public String GrantorLastName;
    public String GrantorUUID;
    public String ApUUID;
    public Date EffectiveFrom;
    public Date EffectiveTo;

    public VisitorPassObject() {
    }

    /**
     * jso is dereferenced at once, so it must not be null. Each missing text key becomes an empty
     * string, and the two dates go through Util.getDateFromBrivoString, which receives null when a
     * key is absent.
     */
    public VisitorPassObject(JSONObject jso) throws JSONException {
        UUID = jso.optString("UUID", "");
        ApDescription = jso.optString("ApDescription", "");
        VisitorFirstName = jso.optString("VisitorFirstName", "");
        VisitorLastName = jso.optString("VisitorLastName", "");
        GrantorFirstName = jso.optString("GrantorFirstName", "");
        GrantorLastName = jso.optString("GrantorLastName", "");
        GrantorUUID = jso.optString("GrantorUUID", "");
        ApUUID = jso.optString("ApUUID", "");
        EffectiveFrom = Util.getDateFromBrivoString(jso.optString("EffectiveFrom", null));
        EffectiveTo = Util.getDateFromBrivoString(jso.optString("EffectiveTo", null));
    }

    /**
     * Reads the eight strings and then the two dates in exactly the order writeToParcel writes
     * them; any mismatch would shift every later field.
     */
    protected VisitorPassObject(Parcel in) {
        UUID = in.readString();
        ApDescription = in.readString();
        VisitorFirstName = in.readString();
        VisitorLastName = in.readString();
        GrantorFirstName = in.readString();
        GrantorLastName = in.readString();
        GrantorUUID = in.readString();
        ApUUID = in.readString();
        EffectiveFrom = (Date) in.readSerializable();
        EffectiveTo = (Date) in.readSerializable();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int i) {
        dest.writeString(UUID);
        dest.writeString(ApDescription);
        dest.writeString(VisitorFirstName);
        dest.writeString(VisitorLastName);
        dest.writeString(GrantorFirstName);
        dest.writeString(GrantorLastName);
        dest.writeString(GrantorUUID);
        dest.writeString(ApUUID);
        // Dates go through Java serialization and are cast back to Date when the Parcel
        // constructor reads them.
        dest.writeSerializable(EffectiveFrom);
        dest.writeSerializable(EffectiveTo);
    }
}
