package com.estimote.coresdk.service;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the Estimote SDK's {@code com.estimote.coresdk.service.BeaconManager}, which no
 * package registry serves. It has no radio: it ranges the beacons that a run or a test puts in
 * range with {@link #setBeaconsInRange(List)}. While a region is ranged, the ranging listener is
 * called on the main thread at the end of every scan (scan period, then wait time) with the beacons
 * in range that the region matches, an empty list when there are none. Only the members the app
 * uses.
 */
public class BeaconManager {

    private static volatile List<Beacon> sBeaconsInRange = Collections.emptyList();
    private static int sConnections;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<BeaconRegion> mRangedRegions = new ArrayList<>();
    private BeaconRangingListener mRangingListener;
    private long mScanPeriodMillis = 1000;
    private long mWaitTimeMillis = 0;
    private long mRegionExitExpirationMillis = 20000;
    private boolean mConnected;

    public interface ServiceReadyCallback {
        void onServiceReady();
    }

    public interface BeaconRangingListener {
        void onBeaconsDiscovered(BeaconRegion region, List<Beacon> beacons);
    }

    /**
     * The beacons every BeaconManager of the process sees from now on, in place of a Bluetooth scan.
     */
    public static void setBeaconsInRange(List<Beacon> beacons) {
        sBeaconsInRange = new ArrayList<>(beacons);
    }

    public BeaconManager(Context context) {
    }

    public void setForegroundScanPeriod(long scanPeriodMillis, long waitTimeMillis) {
        mScanPeriodMillis = scanPeriodMillis;
        mWaitTimeMillis = waitTimeMillis;
    }

    /**
     * Kept for the monitoring of region exits, which this stand-in does not do.
     */
    public void setRegionExitExpiration(long millis) {
        mRegionExitExpirationMillis = millis;
    }

    public void setRangingListener(BeaconRangingListener listener) {
        mRangingListener = listener;
    }

    /**
     * The scanning service is always there: the callback runs on the main thread once the caller
     * returns, unless disconnect() came first.
     */
    public void connect(final ServiceReadyCallback callback) {
        if (!mConnected) {
            mConnected = true;
            sConnections++;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mConnected) {
                    callback.onServiceReady();
                }
            }
        });
    }

    /**
     * Stops all ranging and ends the connection to the scanning service.
     */
    public void disconnect() {
        mRangedRegions.clear();
        mHandler.removeCallbacks(mScan);
        if (mConnected) {
            mConnected = false;
            sConnections--;
        }
    }

    /**
     * How many BeaconManagers of the process are connected now.
     */
    public static int connections() {
        return sConnections;
    }

    public void startRanging(BeaconRegion region) {
        if (mRangedRegions.contains(region)) {
            return;
        }
        mRangedRegions.add(region);
        if (mRangedRegions.size() == 1) {
            mHandler.postDelayed(mScan, mScanPeriodMillis);
        }
    }

    public void stopRanging(BeaconRegion region) {
        mRangedRegions.remove(region);
        if (mRangedRegions.isEmpty()) {
            mHandler.removeCallbacks(mScan);
        }
    }

    private final Runnable mScan = new Runnable() {
        @Override
        public void run() {
            List<Beacon> inRange = sBeaconsInRange;
            for (BeaconRegion region : new ArrayList<>(mRangedRegions)) {
                // A listener may stop ranging this region while an earlier one is reported
                if (mRangingListener == null || !mRangedRegions.contains(region)) {
                    continue;
                }
                List<Beacon> found = new ArrayList<>();
                for (Beacon beacon : inRange) {
                    if (region.matches(beacon)) {
                        found.add(beacon);
                    }
                }
                mRangingListener.onBeaconsDiscovered(region, found);
            }
            // A listener that stopped and started ranging has already scheduled the next scan
            mHandler.removeCallbacks(this);
            if (!mRangedRegions.isEmpty()) {
                mHandler.postDelayed(this, mWaitTimeMillis + mScanPeriodMillis);
            }
        }
    };
}
