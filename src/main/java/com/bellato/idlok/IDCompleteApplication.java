package com.bellato.idlok;

import android.app.Application;
import android.util.Log;

import com.bellato.library.IDComplete;

/**
 * Sets up the IDComplete library, the session and the device key pair when the process starts.
 */
public class IDCompleteApplication extends Application {

    /**
     * Base of the door-access service, for the door requests whose URL is absolute.
     */
    public static String doorAccessURL;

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

    public void initBeaconsMonitor() {
        // Background ranging of the door beacons comes with the doors screen
    }

    public void stopBeaconsMonitor() {
    }
}
