package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Stand-in for the Estimote SDK's Beacon (an iBeacon sighting), which no registry here serves.
 * A minimal temporary copy so the network layer compiles; the full Estimote stand-in replaces it.
 */
public class Beacon implements Parcelable {

    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in.readInt(), in.readInt(), in.readInt(), in.readInt());
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    private final int major;
    private final int minor;
    private final int measuredPower;
    private final int rssi;

    public Beacon(int major, int minor, int measuredPower, int rssi) {
        this.major = major;
        this.minor = minor;
        this.measuredPower = measuredPower;
        this.rssi = rssi;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    public int getRssi() {
        return rssi;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(measuredPower);
        dest.writeInt(rssi);
    }
}
