package com.estimote.coresdk.recognition.packets;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.UUID;

/**
 * Stand-in for the Estimote SDK's {@code com.estimote.coresdk.recognition.packets.Beacon}, which no
 * package registry serves: one iBeacon packet as ranging reports it (proximity UUID, major, minor,
 * received signal strength and the calibrated power at 1 m). Only the members the app uses.
 */
public class Beacon implements Parcelable {

    public static final Creator<Beacon> CREATOR = new Creator<Beacon>() {
        @Override
        public Beacon createFromParcel(Parcel in) {
            return new Beacon(in);
        }

        @Override
        public Beacon[] newArray(int size) {
            return new Beacon[size];
        }
    };

    private final UUID proximityUUID;
    private final int major;
    private final int minor;
    private final int rssi;
    private final int measuredPower;

    public Beacon(UUID proximityUUID, int major, int minor, int rssi, int measuredPower) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
        this.rssi = rssi;
        this.measuredPower = measuredPower;
    }

    private Beacon(Parcel in) {
        proximityUUID = (UUID) in.readSerializable();
        major = in.readInt();
        minor = in.readInt();
        rssi = in.readInt();
        measuredPower = in.readInt();
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }

    public int getRssi() {
        return rssi;
    }

    public int getMeasuredPower() {
        return measuredPower;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(proximityUUID);
        dest.writeInt(major);
        dest.writeInt(minor);
        dest.writeInt(rssi);
        dest.writeInt(measuredPower);
    }
}
