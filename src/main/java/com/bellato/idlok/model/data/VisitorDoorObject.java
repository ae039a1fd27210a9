/*
 * Represents a door that can be offered to a visitor, read from JSON under the keys held in the
 * constants below. It has a selected flag for picking doors and passes between Android components
 * as a Parcelable.
 */
package com.bellato.idlok.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONException;
import org.json.JSONObject;

public class VisitorDoorObject implements Parcelable {

    public static final Creator<VisitorDoorObject> CREATOR = new Creator<VisitorDoorObject>() {
        @Override
        public VisitorDoorObject createFromParcel(Parcel in) {
            return new VisitorDoorObject(in);
        }

        @Override
        public VisitorDoorObject[] newArray(int size) {
            return new VisitorDoorObject[size];
        }
    };

    public String Name;
    public String Id;
    public String UUID;

    /**
     * selected is neither read from JSON nor written to the Parcel, so a copy made through a
     * Parcel starts unselected.
     */
    public boolean selected = false;

    private static final String VisitorDoorName = "dscr";
    private static final String VisitorDoorId = "SiteId";
    private static final String VisitorDoorUUID = "UUID";


    public VisitorDoorObject() {
    }

    /**
     * Reads in the same order writeToParcel writes, which is Name, Id, UUID, so the two methods
     * must change together.
     */
    protected VisitorDoorObject(Parcel in) {
        Name = in.readString();
        Id = in.readString();
        UUID = in.readString();
    }

    /**
     * Missing keys become empty strings; the display name comes from the dscr key and Id from
     * SiteId.
     */
    public VisitorDoorObject(JSONObject jso) throws JSONException {
        Name = jso.optString(VisitorDoorName, "");
        Id = jso.optString(VisitorDoorId, "");
        UUID = jso.optString(VisitorDoorUUID, "");
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(Name);
        dest.writeString(Id);
        dest.writeString(UUID);
    }
}
