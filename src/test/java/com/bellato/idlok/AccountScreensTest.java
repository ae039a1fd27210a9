/*
 * Checks that the home screen lists the test user's accounts, then opens one account's menu and
 * walks each screen it offers. After each screen it goes back to the menu before the next one.
 */
package com.bellato.idlok;

import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Home after login, and the screens one account opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    @Test
    public void homeShowsTheAccountsAndEachAccountOpensItsScreens() {
        Ui ui = LoginTest.logIn("alice", "Secret123");
        String home = ui.screen();
        assertTrue(home, home.contains("Everyday card") && home.contains("Office access"));

        // the account with doors: history, pre-authorizations, policy, granted and received passes
        ui.row("accounts_list", 1);
        // Each pair is the menu button to tap and a view the opened screen must contain. ui.view
        // fails the test when that view is not found.
        String[][] screens = {
                {"account_menu_history", "transaction_history_list"},
                {"account_menu_preauth", "pre_authorization_list"},
                {"account_menu_policy", "policy_menu_summary"},
                {"account_menu_granted_passes", "visitor_passes_list"},
                {"account_menu_received_passes", "visitor_passes_list"}};
        for (String[] screen : screens) {
            ui.tap(screen[0]).view(screen[1]);
            // Finding the history button again proves that back returned to the account menu and
            // not to home. The next tap depends on that.
            ui.back().view("account_menu_history");
        }
    }
}
