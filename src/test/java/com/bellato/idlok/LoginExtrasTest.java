/*
 * Saves the seeded user's credentials for fingerprint login through the settings, logs out, and
 * logs back in with only a fingerprint. Robolectric's fingerprint shadow gets hardware, one
 * enrolled finger and the permission before any screen starts, so the settings and login screens
 * find fingerprint login available. The checks cover the login button's new label, the masked
 * username in the dialog, and that a successful scan starts the session for the same user.
 */
package com.bellato.idlok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.hardware.fingerprint.FingerprintManager;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

/**
 * Logging in with a fingerprint, once the settings have saved the credentials for it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginExtrasTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void theSavedCredentialsLogInWithAFingerprint() {
        Application app = RuntimeEnvironment.getApplication();
        // A phone with an enrolled finger; USE_FINGERPRINT is granted at install on a phone
        ShadowFingerprintManager fingerprints = Shadow.extract(app.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);
        shadowOf(app).grantPermissions(Manifest.permission.USE_FINGERPRINT);

        Ui ui = LoginTest.logIn("alice", "Secret123").menu("main_menu_settings").tap("settings_menu_fingerprint");
        // Ticking the option, confirming with menu_ok and logging out leaves the login screen
        // offering fingerprint login, as the button text below shows.
        ui.tap("setting_fingerprint_for_login").menu("menu_ok");
        ui.menu("main_menu_logout");

        assertEquals("Log in using Touch ID", ((TextView) ui.view("login_button")).getText().toString());
        ui.tap("login_button");
        // For this username the dialog keeps the first four characters and masks the rest as ****.
        assertEquals("Log in with username alic****", ((TextView) ui.view("fingerprint_dialog_message")).getText().toString());
        // A successful scan, once the queue settles, must log in the saved user without a typed
        // password.
        fingerprints.authenticationSucceeds();
        ui.settle();
        assertTrue(SessionService.getInstance().isStarted());
        assertEquals("alice", SessionService.getInstance().username);
        // Looked up to check that Home is shown after the fingerprint login.
        ui.view("home_accounts");
    }
}
