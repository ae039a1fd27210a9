/*
 * Walks the forgotten-password form from the login screen against the test server. A wrong secret
 * phrase is refused in a dialog, and the right one sets a new password that then logs in. An empty
 * username is caught on the phone.
 */
package com.bellato.idlok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.support.design.widget.TextInputLayout;
import android.widget.TextView;

import com.bellato.idlok.ui.ResetPasswordFragment;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * A forgotten password set anew from the username, secret phrase, phone and date of birth.
 */
@RunWith(RobolectricTestRunner.class)
public class ResetPasswordTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void aNewPasswordIsSetWithTheRightSecretOnly() {
        Ui ui = LoginTest.loginScreen().tap("login_forgot_password");
        ui.type("reset_password_username", "alice").type("reset_password_secret", "red harbour")
                .type("phone_edit_text", "+15551230001");
        ui.tap("reset_password_date_of_birth");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(1985, 3, 12);
        // updateDate counts months from 0, so 3 is April; the positive button puts the date into
        // the form.
        ui.dialogButton(Dialog.BUTTON_POSITIVE);
        ui.type("reset_password_password", "Harbour456").type("reset_password_confirm_password", "Harbour456");

        // The first try has the wrong secret phrase; the server's refusal text shows in a dialog,
        // closed with its neutral button.
        ui.menu("menu_ok");
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("The date of birth, Secret Phrase or phone number does not match",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        ui.dialogButton(Dialog.BUTTON_NEUTRAL);

        // Only the secret phrase is changed; the other fields keep what was typed.
        ui.type("reset_password_secret", "blue harbour").menu("menu_ok");
        assertEquals("Password reset successful", ui.toast());
        ui.type("login_username", "alice").type("login_password", "Harbour456").tap("login_button");
        assertTrue(SessionService.getInstance().isStarted());
    }

    @Test
    public void okWithAnEmptyUsernameStaysWithTheError() {
        Ui ui = LoginTest.loginScreen();
        // The reset screen is put in by a fragment transaction, so the username field is never
        // touched.
        ui.activity().getFragmentManager().beginTransaction()
                .replace(R.id.main_activity_container, new ResetPasswordFragment()).addToBackStack(null).commit();
        ui.settle().menu("menu_ok");
        assertEquals("Username cannot be empty",
                String.valueOf(((TextInputLayout) ui.view("reset_password_username_layout")).getError()));
    }
}
