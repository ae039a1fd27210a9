/*
 * Exercises the settings screens reached from MainActivity's menu. Password and PIN changes go to
 * the server, fingerprint options are saved encrypted on the phone, and the door monitor switch is
 * tried with a beacon in range. The server restarts before each test. After each test the session
 * is finished and the beacon list emptied, so the next test starts logged out with no beacon.
 * Small helpers open a settings entry, read a field error and read a switch.
 */
package com.bellato.idlok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.Switch;
import android.widget.TextView;

import com.bellato.idlok.ui.settings.SettingsFragment;
import com.bellato.idlok.util.SettingsHelper;
import com.estimote.coresdk.recognition.packets.Beacon;
import com.estimote.coresdk.service.BeaconManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowFingerprintManager;

import java.util.Collections;

/**
 * The settings screen's password, PIN, fingerprint and door monitor, through MainActivity's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The tests change passwords, PINs and the phone's registration: a freshly seeded server for each.
     */
    @Before
    public void server() throws Exception {
        StandIn.start();
    }

    @After
    public void logOut() {
        SessionService.getInstance().finish();
        // setBeaconsInRange is static, so the list would outlive this test without the reset.
        BeaconManager.setBeaconsInRange(Collections.<Beacon>emptyList());
    }

    private static Ui settings(Ui ui, String item) {
        // Opens the main menu's settings item, then taps the given entry of the settings list.
        return ui.menu("main_menu_settings").tap(item);
    }

    private static String error(Ui ui, String layout) {
        // String.valueOf turns a missing error into "null", so an absent error fails the
        // comparison instead of throwing.
        return String.valueOf(((TextInputLayout) ui.view(layout)).getError());
    }

    private static boolean checked(Ui ui, String idName) {
        return ((Switch) ui.view(idName)).isChecked();
    }

    @Test
    public void theNewPasswordLogsIn() {
        Ui ui = settings(LoginTest.logIn("alice", "Secret123"), "settings_menu_change_password");
        ui.type("change_password_password", "Secret123").type("change_password_new_password", "Harbour77")
                .type("change_password_confirm_password", "Harbour77").menu("menu_ok");
        assertEquals("Password change successful", ui.toast());
        // view throws when the id is absent, so this asserts that OK went back to the settings
        // list.
        ui.view("settings_menu_change_password");

        // Logging out shows the login screen, where the new password must be accepted.
        ui.menu("main_menu_logout").type("login_username", "alice").type("login_password", "Harbour77").tap("login_button");
        assertEquals("Login successful", ui.toast());
        assertTrue(SessionService.getInstance().isStarted());
    }

    @Test
    public void aWrongCurrentPasswordAndATooShortNewOneAreRefused() {
        Ui ui = settings(LoginTest.logIn("alice", "Secret123"), "settings_menu_change_password");
        ui.type("change_password_password", "Secret124").type("change_password_new_password", "Harbour77")
                .type("change_password_confirm_password", "Harbour77").menu("menu_ok");
        // A wrong current password is reported on its own field, not in a dialog.
        assertEquals("Current password is invalid", error(ui, "change_password_password_layout"));

        // The server's rule, shown to the user
        ui.type("change_password_password", "Secret123").type("change_password_new_password", "Harb7")
                .type("change_password_confirm_password", "Harb7").menu("menu_ok");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("The new password needs at least 6 characters",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // After the refusal a cancel toast shows, and the session keeps the old password.
        assertEquals("Operation successfully canceled", ui.toast());
        assertEquals("Secret123", SessionService.getInstance().password);
    }

    @Test
    public void aPaymentIsApprovedWithTheNewPin() throws Exception {
        // bob's phone is registered on this login, so the server can send it the payment
        Ui ui = LoginTest.logIn("bob", "Secret456").dialogButton(Dialog.BUTTON_POSITIVE);
        // The PIN change is confirmed with the account password, not the old PIN.
        settings(ui, "settings_menu_change_pin");
        ui.type("change_pin_password", "Secret456").type("change_pin_pin", "246810")
                .type("change_pin_confirm_pin", "246810").menu("menu_ok");
        assertEquals("Pin change successful", ui.toast());

        // The payment is made for bob with no AccountUIN, unlike the other operations in these
        // tests.
        StandIn.post("/Test/CreateOperation", "{\"Username\":\"bob\",\"Type\":\"Transaction\","
                + "\"Amount\":\"7.00\",\"Currency\":\"USD\",\"Merchant\":\"Kiosk\"}");
        // The retry button on the newest history row starts OnMessageActivity; Ui follows the
        // start, so activity() is that screen.
        ui.menu("main_menu_home").row("accounts_list", 0).tap("account_menu_history")
                .row("transaction_history_list", 0).tap("transaction_history_details_retry_button");
        ((OnMessageActivity) ui.activity()).onSliderOK();
        ui.settle();
        // The new PIN's digits press num_2, num_4, num_6, num_8, num_1 and num_0 in turn.
        for (char digit : "246810".toCharArray()) {
            ui.view("num_" + digit).performClick();
        }
        ui.tap("button_ok");
        // Approval on the result screen shows the new PIN was accepted.
        assertTrue(ui.screen(), ui.screen().contains("approved"));
    }

    @Test
    public void fingerprintForLoginAndPinIsSavedEncryptedAndShownAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // A normal permission, granted with the install; an enrolled finger
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);
        FingerprintManager fingerprints = (FingerprintManager) app.getSystemService(Context.FINGERPRINT_SERVICE);
        ShadowFingerprintManager finger = Shadow.extract(fingerprints);
        // The shadow reports fingerprint hardware and one enrolled fingerprint for this test.
        finger.setIsHardwareDetected(true);
        finger.setDefaultFingerprints(1);

        Ui ui = settings(LoginTest.logIn("alice", "Secret123"), "settings_menu_fingerprint");
        ui.tap("setting_fingerprint_for_login").tap("setting_fingerprint_for_pin")
                .type("setting_pin", "12345").menu("menu_ok");
        // A five-digit PIN is refused on the phone, and the same screen stays open for the retry.
        assertEquals("PIN must be 6 digits", error(ui, "setting_pin_layout"));
        ui.type("setting_pin", "123456").menu("menu_ok");
        ui.view("settings_menu_fingerprint");

        // The stored PIN is not the plain digits; KeysService's Triple DES decryption gives them
        // back, as it does for the saved login password.
        assertNotEquals("123456", SettingsHelper.readPinCode(app));
        assertEquals("123456", KeysService.tripleDesDecryptData(SettingsHelper.readPinCode(app)));
        assertEquals("Secret123", KeysService.tripleDesDecryptData(SettingsHelper.readPassword(app)));

        // Reopening the screen reloads both switches and the PIN field from what was saved.
        ui.tap("settings_menu_fingerprint");
        assertTrue(checked(ui, "setting_fingerprint_for_login") && checked(ui, "setting_fingerprint_for_pin"));
        assertEquals("123456", ((EditText) ui.view("setting_pin")).getText().toString());
    }

    @Test
    public void theDoorMonitorStopsAndStartsWithItsSwitch() {
        // doorsDetected on the application object holds the doors the monitor has seen.
        IDCompleteApplication app = (IDCompleteApplication) RuntimeEnvironment.getApplication();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        // On by default: once the login has found alice's door account, the monitor runs and its switch is enabled
        Ui ui = LoginTest.logIn("alice", "Secret123");
        // Up to ten settle rounds, each 40 steps of 100 ms of looper time, wait for a non-zero
        // saved count of door accounts.
        for (int i = 0; i < 10 && SettingsHelper.readAccessAccountsCount(app) == 0; i++) {
            ui.settle();
        }
        settings(ui, "settings_menu_door_access");
        assertTrue(ui.view("setting_door_monitor").isEnabled() && checked(ui, "setting_door_monitor"));
        // The switch is turned off and saved with OK; the view check confirms the settings list is
        // back.
        ui.tap("setting_door_monitor").menu("menu_ok");
        ui.view("settings_menu_door_access");
        // The outside beacon of the Server room
        BeaconManager.setBeaconsInRange(Collections.singletonList(DoorsTest.beacon(102, 1, -60)));
        // Three settle rounds give the beacon time to be seen; with the monitor off, no door is
        // recorded.
        ui.settle().settle().settle();
        assertNull(app.doorsDetected);

        ui.tap("settings_menu_door_access");
        assertFalse(checked(ui, "setting_door_monitor"));
        // The monitor goes back on together with the push on door detection, so a door seen now
        // posts a notification.
        ui.tap("setting_door_monitor").tap("setting_background_push_on_door_detection").menu("menu_ok");
        ui.view("settings_menu_door_access");
        // Waits up to five settle rounds for a notification, then expects exactly one and Server
        // room as the first door.
        for (int i = 0; i < 5 && shadowOf(notifications).size() == 0; i++) {
            ui.settle();
        }
        assertEquals(1, shadowOf(notifications).size());
        assertEquals("Server room", app.doorsDetected.get(0).Name);
    }

    @Test
    public void okOnTheDoorMonitorGoesBackOneScreen() {
        Ui ui = LoginTest.logIn("alice", "Secret123");
        ui.activity().getFragmentManager().beginTransaction()
                .replace(R.id.main_activity_container, new SettingsFragment()).addToBackStack(null).commit();
        // With SettingsFragment pushed over the home screen, OK on the door access screen must
        // return to the settings list.
        ui.settle().tap("settings_menu_door_access").menu("menu_ok");
        ui.view("settings_menu_door_access");
    }
}
