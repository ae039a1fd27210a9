/*
 * Drives the login screen as a user would, and provides the loginScreen and logIn helpers that
 * other test classes reuse to reach Home. The tests cover a successful login, a wrong password
 * refused in a dialog, the empty-field errors on each TextInputLayout, and a user whose phone is
 * not yet registered, who is asked to register and is then logged in. The session's state is read
 * from the SessionService singleton after each flow.
 */
package com.bellato.idlok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * From the Welcome screen to a started session, through MainActivity as a person uses it.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /**
     * Starts the app at Welcome; looking up the title confirms Welcome is shown before its button
     * is tapped.
     */
    static Ui loginScreen() {
        Ui ui = Ui.start();
        ui.view("WelcomeFragment_Title");
        return ui.tap("WelcomeFragment_Button");
    }

    /**
     * Fills both fields and taps login but asserts nothing, so callers check the toast, dialog or
     * session themselves.
     */
    static Ui logIn(String username, String password) {
        return loginScreen().type("login_username", username).type("login_password", password).tap("login_button");
    }

    /**
     * Reads the message of the most recent dialog, so a dialog must have been shown by the flow
     * just run.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theSeededUserLogsInAndTheSessionStarts() {
        Ui ui = logIn("alice", "Secret123");
        assertEquals("Login successful", ui.toast());
        assertTrue(SessionService.getInstance().isStarted());
        ui.view("home_accounts");
    }

    @Test
    public void aWrongPasswordIsRefused() {
        logIn("alice", "nope");
        assertEquals("Login failed for user alice", dialogMessage());
        assertFalse(SessionService.getInstance().isStarted());
    }

    @Test
    public void emptyFieldsShowTheirErrors() {
        // Both fields empty: only the username error is checked here; the password error is
        // checked once the username is filled.
        Ui ui = loginScreen().tap("login_button");
        assertEquals("Username cannot be empty", ((TextInputLayout) ui.view("login_username_layout")).getError());
        ui.type("login_username", "alice").tap("login_button");
        assertEquals("Password cannot be empty", ((TextInputLayout) ui.view("login_password_lauout")).getError());
    }

    @Test
    public void anUnregisteredPhoneIsRegisteredAndLoggedIn() {
        // This user's phone is not registered, so login stops at a dialog; its positive button
        // registers the phone and finishes the login.
        Ui ui = logIn("bob", "Secret456");
        assertEquals("Register phone to continue", dialogMessage());
        ui.dialogButton(Dialog.BUTTON_POSITIVE);
        assertTrue(SessionService.getInstance().isStarted());
        assertEquals("bob", SessionService.getInstance().username);
    }
}
