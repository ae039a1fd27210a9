/*
 * Opens each options-menu entry in turn and checks a view of the screen it leads to, first logged
 * out and then logged in. opens presses back until MainActivity is current again, so each entry
 * starts from the same activity whether it opened a new activity or a screen inside MainActivity.
 * The logged-in run ends by logging out through the menu and checking that the session has
 * stopped.
 */
package com.bellato.idlok;

import static org.junit.Assert.assertFalse;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Every entry of the options menu opens its screen, logged out and logged in.
 */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private static void opens(Ui ui, String item, String view) {
        ui.menu(item).view(view);
        // Entries that opened another activity need backs until MainActivity is current; entries
        // shown inside MainActivity need none.
        while (!(ui.activity() instanceof MainActivity)) {
            ui.back();
        }
    }

    @Test
    public void loggedOut() {
        Ui ui = Ui.start();
        opens(ui, "main_menu_login", "login_button");
        opens(ui, "main_menu_create_account", "create_account_page_1_email");
        opens(ui, "main_menu_reset_password", "reset_password_username");
        opens(ui, "main_menu_help", "help_menu_faq");
    }

    @Test
    public void loggedIn() {
        Ui ui = LoginTest.logIn("alice", "Secret123");
        opens(ui, "main_menu_doors", "doors_list");
        opens(ui, "main_menu_visitor_pass", "visitor_pass_page_1_list");
        opens(ui, "main_menu_visitor_pass_card", "visitor_pass_card_full_name");
        opens(ui, "main_menu_settings", "settings_menu_biometric");
        opens(ui, "main_menu_help", "help_menu_faq");
        opens(ui, "main_menu_home", "home_accounts");
        // Logging out must return to the login screen and stop the session.
        ui.menu("main_menu_logout").view("login_button");
        assertFalse(SessionService.getInstance().isStarted());
    }
}
