/*
 * Walks the five create-account pages, from email to phone, and checks that the new profile ends
 * logged in on the main screen. It also checks that each page holds back invalid input with an
 * error on its field, and that page five closes its progress dialog when destroyed mid-send. Each
 * field is focused before typing, and errors are read from the TextInputLayout that wraps the
 * field.
 */
package com.bellato.idlok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.support.design.widget.TextInputLayout;

import com.bellato.idlok.ui.CreateAccountFragment;

import com.bellato.idlok.ui.createaccount.CreateAccountPage1Activity;
import com.bellato.idlok.ui.createaccount.CreateAccountPage2Activity;
import com.bellato.idlok.ui.createaccount.CreateAccountPage3Activity;
import com.bellato.idlok.ui.createaccount.CreateAccountPage5Activity;
import com.bellato.library.model.requests.CreateUserRequest;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * A new profile made on the five create-account pages, and the rules that keep a page from moving on.
 */
@RunWith(RobolectricTestRunner.class)
public class CreateProfileTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** Puts the cursor in a field, as a tap on it does, then types. */
    private static Ui fill(Ui ui, String idName, String text) {
        // Focus is set first because some pages may act on focus changes as well as on the typed
        // text.
        ui.view(idName).requestFocus();
        return ui.type(idName, text);
    }

    private static String error(Ui ui, String layoutId) {
        // String.valueOf turns a missing error into the text "null", so a check fails with a
        // readable message instead of a null pointer exception.
        return String.valueOf(((TextInputLayout) ui.view(layoutId)).getError());
    }

    @Test
    public void aProfileMadeOnFivePagesLogsIn() {
        // The app starts logged out, and its menu opens page one.
        Ui ui = Ui.start().menu("main_menu_create_account");
        fill(ui, "create_account_page_1_email", "dave@example.com").tap("create_account_page_1_next_button");
        fill(ui, "create_account_page_2_password", "Secret789");
        fill(ui, "create_account_page_2_confirm_password", "Secret789").tap("create_account_page_2_next_button");
        fill(ui, "create_account_page_3_pin", "246810");
        fill(ui, "create_account_page_3_confirm_pin", "246810").tap("create_account_page_3_next_button");
        fill(ui, "create_account_page_4_secret", "red lighthouse").tap("create_account_page_4_next_button");
        fill(ui, "phone_edit_text", "+15551230004").tap("create_account_page_5_next_button");

        // Finishing page five logs the new user in: MainActivity shows Home, and the session holds
        // the email as username.
        assertTrue(ui.activity() instanceof MainActivity);
        ui.view("home_accounts");
        assertTrue(SessionService.getInstance().isStarted());
        assertEquals("dave@example.com", SessionService.getInstance().username);

        // The same email can't make a second profile
        ui.menu("main_menu_logout").menu("main_menu_create_account");
        fill(ui, "create_account_page_1_email", "dave@example.com").tap("create_account_page_1_next_button");
        assertTrue(ui.activity() instanceof CreateAccountPage1Activity);
        assertEquals("Username already exists", error(ui, "create_account_page_1_email_layout"));
    }

    @Test
    public void aPageKeepsBadPasswordsAndPinsBack() {
        Ui ui = Ui.start().menu("main_menu_create_account");
        fill(ui, "create_account_page_1_email", "erin@example.com").tap("create_account_page_1_next_button");

        // Each row gives the password, its confirmation, the layout that must show the error, and
        // the expected text. The first three break one rule each: length, a letter, a digit. The
        // last one matches the rules but differs in confirmation.
        String[][] refused = {
                {"Secret7", "Secret7", "create_account_page_2_password_layout", "Password must be at least 8 characters"},
                {"12345678", "12345678", "create_account_page_2_password_layout", "Password at least one character"},
                {"Secretive", "Secretive", "create_account_page_2_password_layout", "Password at least one digit"},
                {"Secret789", "Secret780", "create_account_page_2_confirm_password_layout", "Passwords do not match"}};
        for (String[] passwords : refused) {
            fill(ui, "create_account_page_2_password", passwords[0]);
            fill(ui, "create_account_page_2_confirm_password", passwords[1]).tap("create_account_page_2_next_button");
            assertTrue(ui.activity() instanceof CreateAccountPage2Activity);
            // The password is passed as the assert message, so a failure names the row that
            // failed.
            assertEquals(passwords[0], passwords[3], error(ui, passwords[2]));
        }
        // Only the confirmation is typed again. The password field still holds "Secret789" from
        // the last row, so the two now match.
        fill(ui, "create_account_page_2_confirm_password", "Secret789").tap("create_account_page_2_next_button");

        // A 4-digit PIN is refused for length before the two PINs are compared.
        fill(ui, "create_account_page_3_pin", "1234");
        fill(ui, "create_account_page_3_confirm_pin", "1234").tap("create_account_page_3_next_button");
        assertEquals("PIN must be 6 digits", error(ui, "create_account_page_3_pin_layout"));
        fill(ui, "create_account_page_3_pin", "246810");
        // Two valid 6-digit PINs that differ keep page three open with the mismatch error on the
        // confirm field.
        fill(ui, "create_account_page_3_confirm_pin", "246801").tap("create_account_page_3_next_button");
        assertTrue(ui.activity() instanceof CreateAccountPage3Activity);
        assertEquals("Pins do not match", error(ui, "create_account_page_3_confirm_pin_layout"));
    }

    @Test
    public void theProfileFormKeepsItsErrorOnScreen() {
        Ui ui = LoginTest.loginScreen();
        // The older one-screen profile form is put into the login screen's container. Confirming
        // it with every field empty must show the username error.
        ui.activity().getFragmentManager().beginTransaction()
                .replace(R.id.main_activity_container, new CreateAccountFragment()).addToBackStack(null).commit();
        ui.settle().menu("menu_ok");
        assertEquals("Username cannot be empty", error(ui, "create_account_username_layout"));
    }

    @Test
    public void pageFiveLeftWhileItSendsClosesItsProgress() {
        // The request the earlier pages would have filled is set directly, so page five can be
        // built alone.
        SessionService.getInstance().createUserRequest = new CreateUserRequest();
        SessionService.getInstance().createUserRequest.username = "gail@example.com";
        ActivityController<CreateAccountPage5Activity> page = Robolectric.buildActivity(CreateAccountPage5Activity.class).setup();
        ((android.widget.EditText) page.get().findViewById(R.id.phone_edit_text)).setText("+15551230007");
        // The click starts the send and shows a progress dialog, which must be visible before the
        // page is torn down.
        page.get().findViewById(R.id.create_account_page_5_next_button).performClick();
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        // Pausing, stopping and destroying the page while the request is still out must close the
        // dialog with it.
        page.pause().stop().destroy();
        assertFalse(progress.isShowing());
    }
}
