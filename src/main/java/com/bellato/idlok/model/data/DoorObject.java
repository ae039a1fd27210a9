/*
 * Holds a door's number and name, the beacon matched to it, its accuracy reading and when it was
 * updated. The whole record can pass between Android components as a Parcelable.
 */
package com.bellato.idlok.model.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.Date;

public class DoorObject implements Parcelable {
    public static final Creator<DoorObject> CREATOR = new Creator<DoorObject>() {
        @Override
        public DoorObject createFromParcel(Parcel in) {
            return new DoorObject(in);
        }

        @Override
        public DoorObject[] newArray(int size) {
            return new DoorObject[size];
        }
    };

    public String number;
    public String name;
    public Beacon beacon;
    public double accuracy;
    public Date updated;

    public DoorObject() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields are written in a fixed order that the Parcel constructor reads back in the same
        // order, so adding or reordering a field means changing both methods together.
        dest.writeString(number);
        dest.writeString(name);
        dest.writeParcelable(beacon, 0);
        dest.writeDouble(accuracy);
        dest.writeSerializable(updated);
    }

    protected DoorObject(Parcel in) {
        number = in.readString();
        name = in.readString();
        // Beacon's own class loader is passed so its Parcelable creator can be found when
        // unparceling.
        beacon = in.readParcelable(Beacon.class.getClassLoader());
        accuracy = in.readDouble();
        updated = (Date) in.readSerializable();
    }
}
