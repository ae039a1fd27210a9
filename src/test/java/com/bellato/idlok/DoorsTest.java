package com.bellato.idlok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Spinner;

import com.bellato.idlok.util.Util;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;
import java.util.UUID;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Doors near me: the beacons in front of the stand-in BeaconManager become doors on the Doors screen, and a
 * tapped door is unlocked through the door account, or the one picked when there are several.
 */
@RunWith(RobolectricTestRunner.class)
public class DoorsTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** The next test starts with no beacons in range. */
    @After
    public void clearBeacons() {
        BeaconManager.setBeaconsInRange(Collections.<Beacon>emptyList());
    }

    /** A beacon with the UUID the app ranges (minor 1 marks a door, minor 2 the inside of one). */
    static Beacon beacon(int major, int minor, int rssi) {
        String uuid = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.beacons)[0];
        return new Beacon(UUID.fromString(uuid), major, minor, rssi, -59);
    }

    /** Lets the ranging and the door lookups run until the screen shows text. */
    static Ui waitFor(Ui ui, String text) {
        for (int i = 0; i < 10 && !ui.screen().contains(text); i++) {
            ui.settle();
        }
        assertTrue(ui.screen(), ui.screen().contains(text));
        return ui;
    }

    @Test
    public void theDoorsInRangeShowTheirAccuracyAndATappedDoorIsUnlocked() {
        Ui ui = LoginTest.logIn("alice", "Secret123");
        Beacon serverRoom = beacon(102, 1, -75);
        // The inside beacon of another door (minor 2) is no door in single-beacon mode
        BeaconManager.setBeaconsInRange(Arrays.asList(beacon(101, 1, -62), serverRoom, beacon(103, 2, -60)));
        ui.menu("main_menu_doors");
        waitFor(ui, "Server room");
        String doors = ui.screen();
        assertTrue(doors, doors.contains("Main entrance"));
        assertTrue(doors, doors.contains(String.format(Locale.getDefault(), "Accuracy: %.2fm", Util.computeAccuracy(serverRoom))));
        assertFalse(doors, doors.contains("Car park"));

        ui.row("doors_list", doors.indexOf("Server room") < doors.indexOf("Main entrance") ? 0 : 1);
        assertEquals("Request sent successfully", ui.toast());
    }

    @Test
    public void withTwoDoorAccountsTheDoorScreenUnlocksThroughThePickedAccount() throws Exception {
        // Alice has linked a second door account, which opens the Server room only
        StandIn.post("/IDCompleteFrontendEngine/Default/UserAccessService/AddAccount",
                "{\"Username\":\"alice\",\"Password\":\"Secret123\",\"UIN\":\"3000000003\",\"PAK\":\"666666\"}");
        Ui ui = LoginTest.logIn("alice", "Secret123");
        BeaconManager.setBeaconsInRange(Arrays.asList(beacon(101, 1, -62)));
        ui.menu("main_menu_doors");
        waitFor(ui, "Main entrance");

        ui.row("doors_list", 0);
        Spinner accounts = (Spinner) ui.view("accounts_list");
        assertEquals(2, accounts.getCount());
        accounts.setSelection(1);
        tapScreen(ui.settle());
        assertEquals("Access denied", ui.toast());

        waitFor(ui, "Main entrance").row("doors_list", 0);
        assertEquals(0, ((Spinner) ui.view("accounts_list")).getSelectedItemPosition());
        tapScreen(ui);
        assertEquals("Request sent successfully", ui.toast());
    }

    @Test
    public void leavingTheDoorsScreenEndsItsBeaconConnection() {
        Ui ui = LoginTest.logIn("alice", "Secret123");
        int before = BeaconManager.connections();
        ui.menu("main_menu_doors").menu("main_menu_home");
        assertEquals(before, BeaconManager.connections());
    }

    @Test
    public void aBeaconWhoseDoorRequestFailedIsAskedAgain() throws Exception {
        Ui ui = LoginTest.logIn("alice", "Secret123");
        StandIn.stop();
        BeaconManager.setBeaconsInRange(Arrays.asList(beacon(101, 1, -62)));
        ui.menu("main_menu_doors");
        StandIn.start();
        waitFor(ui, "Main entrance");
    }

    /** The door screen unlocks on a tap anywhere on it. */
    private static void tapScreen(Ui ui) {
        ((View) ui.view("door_detail_toolbar").getParent()).performClick();
        ui.settle();
    }
}
