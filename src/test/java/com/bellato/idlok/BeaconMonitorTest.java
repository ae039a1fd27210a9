package com.bellato.idlok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Looper;

import com.bellato.idlok.util.SettingsHelper;
import com.estimote.coresdk.service.BeaconManager;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The background door monitor of IDCompleteApplication, ranging the stand-in BeaconManager and asking
 * the stand-in server for the doors.
 */
@RunWith(RobolectricTestRunner.class)
public class BeaconMonitorTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @Test
    public void aDoorBeaconInRangeIsLookedUpKeptAndNotifiedUntilTheMonitorStops() throws Exception {
        IDCompleteApplication app = (IDCompleteApplication) RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Turns on the setting that notifies when a door is detected. Without it, the notification
        // counts below would not grow.
        SettingsHelper.saveUsePushOnDoorDetection(app, true);
        // The outside beacon of the Main entrance (major 101), and an inside beacon alone, which is no door
        BeaconManager.setBeaconsInRange(Arrays.asList(DoorsTest.beacon(101, 1, -60),
                DoorsTest.beacon(103, 2, -60)));

        // Starting the monitor twice must still give exactly one notification, which
        // awaitNotifications checks with an exact count.
        app.initBeaconsMonitor();
        app.initBeaconsMonitor();
        awaitNotifications(notifications, 1);

        assertEquals(101, app.doorsDetectedBeacon.getMajor());
        assertEquals(1, app.doorsDetected.size());
        assertEquals("Main entrance", app.doorsDetected.get(0).Name);
        assertNotNull(app.doorsDetectedDate);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Door nearby: Main entrance", notification.extras.getString(Notification.EXTRA_TITLE));
        // The notification's intent carries the doors menu id, so tapping it opens the doors
        // screen.
        assertEquals(R.id.main_menu_doors, shadowOf(notification.contentIntent).getSavedIntent()
                .getIntExtra("com.bellato.idcomplete.menu.message", 0));

        // Still in range: not asked for again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertEquals(1, shadowOf(notifications).size());

        app.stopBeaconsMonitor();
        // A different door comes into range after the stop. The looper time, the real second for a
        // pool thread and the final idle give any stray lookup the chance to post, and the count
        // must stay at 1.
        BeaconManager.setBeaconsInRange(Arrays.asList(DoorsTest.beacon(102, 1, -60)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, shadowOf(notifications).size());

        // Restarting the monitor must find the new door and send a second notification for it.
        app.initBeaconsMonitor();
        awaitNotifications(notifications, 2);
        assertEquals("Server room", app.doorsDetected.get(0).Name);
        app.stopBeaconsMonitor();
    }

    /**
     * Scans run on the paused main looper's clock; the lookup's reply comes on a pool thread and is
     * delivered through the main looper.
     */
    private static void awaitNotifications(NotificationManager notifications, int count) throws InterruptedException {
        // The 20-second deadline is wall time. Each pass moves the looper clock forward one second
        // for scans and sleeps 20 ms so the pool thread's reply can arrive.
        long deadline = System.currentTimeMillis() + 20000;
        while (shadowOf(notifications).size() < count && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            Thread.sleep(20);
        }
        // The exact count fails the test on too many notifications as well as on too few.
        assertEquals(count, shadowOf(notifications).size());
    }
}
