package com.bellato.idlok;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.util.Log;

import com.bellato.idlok.model.data.VisitorDoorObject;
import com.bellato.idlok.model.requests.dooraccess.GetAccessPointListByBeaconRequest;
import com.bellato.idlok.model.responses.dooraccess.ListDoorsByBeaconResponse;
import com.bellato.idlok.util.SettingsHelper;
import com.bellato.idlok.util.Util;
import com.bellato.library.IDComplete;
import com.bellato.library.util.HttpRequest;
import com.estimote.coresdk.observation.region.beacon.BeaconRegion;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Sets up the IDComplete library, the session and the device key pair when the process starts,
 * and runs the background door monitor: while it is on, the beacons of R.array.beacons are ranged,
 * the doors of each door beacon that comes in range are asked for, kept for the doors screen and,
 * if the user wants it, notified.
 */
public class IDCompleteApplication extends Application {

    /**
     * Base of the door-access service, for the door requests whose URL is absolute.
     */
    public static String doorAccessURL;

    /**
     * The doors the background monitor found last, the beacon that led to them and when, for
     * DoorsFragment.setValueFromBackgroundMonitor. Null until the monitor finds a door.
     */
    public Date doorsDetectedDate;
    public Beacon doorsDetectedBeacon;
    public ArrayList<VisitorDoorObject> doorsDetected;

    private static final String DOORS_CHANNEL_ID = "com.bellato.idcomplete.doors";
    /**
     * A door beacon out of sight this long is new again when it comes back: its doors are asked
     * for and notified once more.
     */
    private static final long BEACON_FORGET_SECONDS = 60;

    private BeaconManager mBeaconManager;
    private ArrayList<BeaconRegion> mBeaconRegions = new ArrayList<>();
    /**
     * When each door beacon, by major, was last in range.
     */
    private HashMap<Integer, Date> mBeaconsSeen = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        doorAccessURL = getString(R.string.door_access_url);
        try {
            IDComplete idComplete = IDComplete.getInstance().init(this, getString(R.string.idcomplete_service_url),
                    getString(R.string.idcomplete_certificate));
            SessionService.getInstance().init(this);
            // Login, phone registration and sign-up send the public key of this pair
            if (idComplete.loadKey() == null) {
                idComplete.generateKey();
            }
        } catch (Exception e) {
            Log.e(getClass().getName(), "Initialisation failed", e);
        }
    }

    /**
     * Starts the background door monitor; does nothing when it is already on.
     */
    public void initBeaconsMonitor() {
        if (mBeaconManager != null) {
            return;
        }

        mBeaconRegions.clear();
        for (String uuid : getResources().getStringArray(R.array.beacons)) {
            mBeaconRegions.add(new BeaconRegion(uuid, UUID.fromString(uuid), null, null));
        }

        final BeaconManager beaconManager = new BeaconManager(this);
        // Scan for 1 second every 5 seconds
        beaconManager.setForegroundScanPeriod(1000, 4000);
        beaconManager.setRangingListener(new BeaconManager.BeaconRangingListener() {
            @Override
            public void onBeaconsDiscovered(BeaconRegion region, List<Beacon> list) {
                Date now = new Date();
                for (Beacon beacon : getDoorBeacons(list)) {
                    Date seen = mBeaconsSeen.put(beacon.getMajor(), now);
                    if (seen == null || Util.addSecondsToDate(BEACON_FORGET_SECONDS, seen).before(now)) {
                        sendGetDoorsByBeaconRequest(beacon);
                    }
                }
            }
        });
        mBeaconManager = beaconManager;
        beaconManager.connect(new BeaconManager.ServiceReadyCallback() {
            @Override
            public void onServiceReady() {
                // Unless the monitor was stopped in the meantime
                if (mBeaconManager == beaconManager) {
                    for (BeaconRegion region : mBeaconRegions) {
                        beaconManager.startRanging(region);
                    }
                }
            }
        });
    }

    /**
     * Stops the background door monitor; does nothing when it is off.
     */
    public void stopBeaconsMonitor() {
        if (mBeaconManager == null) {
            return;
        }
        for (BeaconRegion region : mBeaconRegions) {
            mBeaconManager.stopRanging(region);
        }
        mBeaconManager = null;
        mBeaconsSeen.clear();
    }

    /**
     * The beacons that mark a door, by the rule of the doors screen: minor 1 with a known
     * distance, and with two-beacon detection a minor 2 beacon of the same major farther away.
     */
    private ArrayList<Beacon> getDoorBeacons(List<Beacon> list) {
        boolean twoBeacons = SettingsHelper.readDetectDoorByTwoBeacons(this);
        ArrayList<Beacon> doorBeacons = new ArrayList<>();
        for (Beacon outside : list) {
            double accuracy = Util.computeAccuracy(outside);
            if (outside.getMinor() != 1 || accuracy <= 0) {
                continue;
            }
            boolean isDoor = !twoBeacons;
            for (Beacon inside : list) {
                if (twoBeacons && inside.getMajor() == outside.getMajor() && inside.getMinor() == 2
                        && accuracy < Util.computeAccuracy(inside)) {
                    isDoor = true;
                }
            }
            if (isDoor) {
                doorBeacons.add(outside);
            }
        }
        return doorBeacons;
    }

    private void sendGetDoorsByBeaconRequest(final Beacon beacon) {
        GetAccessPointListByBeaconRequest request = new GetAccessPointListByBeaconRequest();
        request.Beacons = new ArrayList<>();
        request.Beacons.add(beacon);

        IDComplete.getInstance().getNetworkingService().postRequest(request.getURL(), request.getJSON(),
                new HttpRequest.HttpCallback() {
                    @Override
                    public void backgroundTask(int responseCode, String responseMessage, String error) {
                    }

                    @Override
                    public void postExecuteTask(int responseCode, String responseMessage, String error) {
                        if (responseCode != HttpURLConnection.HTTP_OK || mBeaconManager == null) {
                            return;
                        }
                        try {
                            ListDoorsByBeaconResponse response = new ListDoorsByBeaconResponse(responseMessage);
                            if (response.isSuccess() && !response.Doors.isEmpty()) {
                                doorsDetectedDate = new Date();
                                doorsDetectedBeacon = beacon;
                                doorsDetected = response.Doors;
                                if (SettingsHelper.readUsePushOnDoorDetection(IDCompleteApplication.this)) {
                                    notifyDoorsDetected(beacon, response.Doors);
                                }
                            }
                        } catch (Exception e) {
                            Log.e(getClass().getName(), "Doors by beacon: " + responseMessage, e);
                        }
                    }
                });
    }

    /**
     * One notification per door beacon; touching it opens the doors screen.
     */
    private void notifyDoorsDetected(Beacon beacon, ArrayList<VisitorDoorObject> doors) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(DOORS_CHANNEL_ID,
                    getString(R.string.text_doors_nearby), NotificationManager.IMPORTANCE_DEFAULT));
        }

        ArrayList<String> names = new ArrayList<>();
        for (VisitorDoorObject door : doors) {
            names.add(door.Name);
        }

        // The launcher activity, MainActivity
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("com.bellato.idcomplete.menu.message", R.id.main_menu_doors);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, beacon.getMajor(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, DOORS_CHANNEL_ID)
                .setSmallIcon(R.drawable.door_menu)
                .setContentTitle(getString(R.string.text_door_detected, TextUtils.join(", ", names)))
                .setContentText(getString(R.string.text_door_detected_touch))
                .setContentIntent(pendingIntent)
                .setAutoCancel(true)
                .build();
        manager.notify(beacon.getMajor(), notification);
    }
}
