package com.bellato.idlok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An account's policy: auto-confirm and auto-deny set on the phone, saved to the stand-in server, and
 * shown again from the session.
 */
@RunWith(RobolectricTestRunner.class)
public class PolicyTest {

    private static final String CONFIRMS_50_DENIES_200 = "Verifies all transactions > $50.00\n"
            + "Automatically confirms transactions \u2264 $50.00\nAutomatically denies transactions > $200.00\n";

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private static String summary(Ui ui) {
        return ((TextView) ui.view("policy_menu_summary")).getText().toString();
    }

    /** What the stand-in decides at once for a payment of this amount: 0 ask, 1 approved, 2 rejected. */
    private static int decision(String amount) throws Exception {
        return new JSONObject(StandIn.post("/Test/CreateOperation", "{\"Username\":\"alice\",\"Type\":\"Transaction\","
                + "\"AccountUIN\":\"1000000001\",\"Amount\":\"" + amount + "\",\"Merchant\":\"Shop\"}")).getInt("Status");
    }

    @Test
    public void autoConfirmAndAutoDenyAreSavedAndShownWhenReopened() throws Exception {
        Ui ui = LoginTest.logIn("alice", "Secret123");
        ui.row("accounts_list", 0).tap("account_menu_policy");
        assertTrue(summary(ui), summary(ui).endsWith("\nVerifies all transactions\n"));

        ui.tap("policy_menu_accept").tap("policy_accept_switch").type("policy_accept_amount", "50").menu("menu_ok");
        ui.tap("policy_menu_reject").tap("policy_reject_switch").type("policy_reject_amount", "200").menu("menu_ok");
        ui.menu("menu_ok");

        assertEquals("Account policy update successful", ui.toast());
        assertEquals(1, decision("30"));
        assertEquals(0, decision("100"));
        assertEquals(2, decision("300"));
        ui.tap("account_menu_policy");
        assertTrue(summary(ui), summary(ui).endsWith(CONFIRMS_50_DENIES_200));
    }

    /**
     * The session refreshes the accounts after a rename or an added account; its reply may land while the
     * policy screen is open.
     */
    @Test
    public void anAccountRefreshWhileThePolicyIsOpenShowsTheServersPolicy() throws Exception {
        Ui ui = LoginTest.logIn("alice", "Secret123");
        ui.row("accounts_list", 1).tap("account_menu_policy");
        // alice's other phone denies everything on this account
        StandIn.post("/IDCompleteFrontendEngine/Default/UserAccessService/SetPolicy", "{\"ApplicationTypeName\":\"IDComplete\","
                + "\"Username\":\"alice\",\"Password\":\"Secret123\",\"UIN\":\"2000000001\",\"PolicyName\":\"No\","
                + "\"PolicyRules\":[{\"Action\":0,\"LimitAmount\":\"-1.0000\",\"IsPreAuthorizationAllowed\":true}]}");

        SessionService.getInstance().updateInfo();
        ui.settle();

        assertTrue(summary(ui), summary(ui).endsWith("\nDenies all transactions\n"));
    }
}
