package com.bellato.idlok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.bellato.idlok.scaner.SimpleScannerActivity;
import com.bellato.idlok.ui.components.ChangeAccountNameDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Home's tabs and bottom bar, and renaming and adding accounts, as alice does them on the phone.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountsTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** Taps a button of the bottom bar with the given id, the one the person sees. */
    private static Ui bottomBar(Ui ui, String bar, String button) {
        // The button id is resolved by name at run time and searched only inside the given bar. A
        // view with the same id elsewhere on the screen is not the one clicked.
        ui.view(bar).findViewById(ui.activity().getResources().getIdentifier(button, "id",
                ui.activity().getPackageName())).performClick();
        // settle lets the click's screen change finish before the caller checks the new screen.
        return ui.settle();
    }

    @Test
    public void homeTabsSwapAndTheBottomBarOpensEachScreen() {
        Ui ui = LoginTest.logIn("alice", "Secret123");
        assertTrue(ui.screen(), ui.screen().contains("Your accounts"));

        // The history tab must show a transaction and hide the accounts header, and the accounts
        // tab must do the reverse. So the tabs swap content rather than stack it.
        ui.tap("home_history");
        String history = ui.screen();
        assertTrue(history, history.contains("Corner Bakery") && !history.contains("Your accounts"));
        ui.tap("home_accounts");
        assertTrue(ui.screen(), ui.screen().contains("Your accounts") && !ui.screen().contains("Corner Bakery"));

        // Each screen the bar opens shows the bar itself, which Home's tabs hide
        bottomBar(ui, "home_bottom_bar", "bottom_accounts");
        assertEquals(View.VISIBLE, ui.view("account_bottom_bar_container").getVisibility());
        bottomBar(ui, "accounts_bottom_bar", "bottom_history");
        assertEquals(View.VISIBLE, ui.view("transaction_history_bottom_bar_container").getVisibility());
        assertTrue(ui.screen(), ui.screen().contains("Corner Bakery"));
        bottomBar(ui, "transaction_history_bottom_bar", "bottom_confirm_access");
        ui.view("doors_list");
        bottomBar(ui, "doors_bottom_bar", "bottom_home");
        ui.view("home_accounts");
    }

    @Test
    public void tappingTheAccountsNameRenamesIt() {
        Ui ui = LoginTest.logIn("alice", "Secret123");
        // Row 0 opens the first account, and tapping its toolbar opens the rename dialog.
        ui.row("accounts_list", 0).tap("account_menu_toolbar");
        ui.type("change_account_edit_text", "Daily card").tap("change_account_ok_button");

        // The new name must appear three ways: in the success toast, in the account screen's
        // title, and in the account list after going back.
        assertEquals("Account name change successful", ui.toast());
        assertEquals("Daily card", ((TextView) ui.view("second_toolbar_title")).getText().toString());
        assertTrue(ui.back().screen(), ui.screen().contains("Daily card"));
    }

    /** Home's tabs leave with Home, and the rename dialog and its text stay, when the phone turns. */
    @Test
    public void screensSurviveARotation() {
        Ui ui = LoginTest.logIn("alice", "Secret123");
        // Settings is opened, the activity is recreated as on a rotation, and the recreated screen
        // must still be settings.
        assertTrue(ui.menu("main_menu_settings").recreate().screen(), ui.screen().contains("Change password"));

        // The dialog is shown directly for the account with this UIN, not reached through taps.
        // Only its survival across recreate is under test.
        ChangeAccountNameDialog dialog = new ChangeAccountNameDialog();
        dialog.setAccount(SessionService.getInstance().getAccountByUIN("1000000001"));
        dialog.show(ui.activity().getFragmentManager(), "rename");
        ui.settle().type("change_account_edit_text", "Daily card").recreate();
        // The text typed before recreate must still be in the restored dialog's field.
        assertEquals("Daily card", ui.text("change_account_edit_text"));
    }

    @Test
    public void anAccountIsAddedWithTheScannedUinAndAWrongPakIsRefused() {
        // The camera permission is granted first so that the scanner screen can open.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Ui ui = LoginTest.logIn("alice", "Secret123");
        ui.row("accounts_list", 2).menu("menu_scan_code");
        ((SimpleScannerActivity) ui.activity()).handleResult(new Result("3000000001", null, null, BarcodeFormat.QR_CODE));
        // settle lets the scanned result reach the add-account screen, which must show it in its
        // UIN field.
        ui.settle();
        assertEquals("3000000001", ((TextView) ui.view("add_account_uin")).getText().toString());

        // A wrong activation key must be refused with an error dialog. The positive button closes
        // it and leaves the form on screen.
        ui.type("add_account_pak", "000000").type("phone_edit_text", "+15551230001").menu("menu_ok");
        Dialog refused = ShadowDialog.getLatestDialog();
        assertEquals("The activation key does not match",
                ((TextView) refused.findViewById(android.R.id.message)).getText().toString());
        ui.dialogButton(Dialog.BUTTON_POSITIVE);

        // Only the key is typed again. The phone number field keeps what was entered before the
        // refusal.
        ui.type("add_account_pak", "333333").menu("menu_ok");
        assertEquals("Account add successful", ui.toast());
        String accounts = ui.screen();
        // After the add, the app returns to the account list, which must now include the new
        // account.
        assertTrue(accounts, accounts.contains("Your accounts") && accounts.contains("Savings"));
    }
}
