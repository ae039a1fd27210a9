/*
 * Checks operations other than a payment, end to end. Each step has the server create an operation
 * for alice, fetches its notification payload back through GetTransactionNotification and opens
 * OnMessageActivity with it as a push-message intent. It then drives the slider, the PIN keypad
 * and the result screen through Ui. Afterwards it reads alice's state back from the server to
 * prove the answer arrived. The server starts once for the class, and before every test the phone
 * is registered through OnMessageActivityTest's own setup.
 */
package com.bellato.idlok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The operations other than a payment, made for alice at the stand-in server and answered on the phone
 * through OnMessageActivity (OnMessageActivityTest covers the payment approved with the PIN).
 */
@RunWith(RobolectricTestRunner.class)
public class OperationTypesTest {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once per class, so every test here shares one server run, and what one test changes
        // stays visible to the next.
        StandIn.start();
    }

    @Before
    public void registerPhone() throws Exception {
        // Borrows OnMessageActivityTest's @Before step on a throwaway instance, so this class gets
        // the same phone registration.
        new OnMessageActivityTest().registerPhone();
    }

    @Test
    public void approvedOperationsChangeAlicesAccounts() throws Exception {
        // Operations are created, opened and answered one at a time; showsAndCloses leaves the
        // previous screen finishing before the next open builds a new Ui.
        Ui ui = open(create("\"Type\":\"PreAuthorization\",\"AccountUIN\":\"1000000001\",\"PreAuthorizationName\":\"Hotel\","
                + "\"MinAmount\":\"100\",\"MaxAmount\":\"400\""));
        assertTrue(ui.screen(), ui.screen().contains("Hotel") && ui.screen().contains("100 - 400"));
        approveWithPin(ui);
        showsAndCloses(ui, "Add pre authorization accepted");
        // hotelStatus reads the Hotel entry back: 0 once the add is approved.
        assertEquals(0, hotelStatus());

        ui = open(create("\"Type\":\"PreAuthorization\",\"Subtype\":\"Delete\",\"AccountUIN\":\"1000000001\","
                + "\"PreAuthorizationName\":\"Hotel\",\"MinAmount\":\"100\",\"MaxAmount\":\"400\""));
        approveWithPin(ui);
        showsAndCloses(ui, "Delete pre authorization accepted");
        // The same name with Subtype Delete leaves the entry listed, so hotelStatus still finds
        // it, now with status 2.
        assertEquals(2, hotelStatus());

        // SetPolicy names the account with UIN rather than AccountUIN, and its rules are a JSON
        // array.
        ui = open(create("\"Type\":\"SetPolicy\",\"UIN\":\"2000000001\",\"PolicyName\":\"Frozen\",\"PolicyRules\":[{\"Action\":0}]"));
        approveWithPin(ui);
        showsAndCloses(ui, "Policy change accepted");
        assertEquals("Frozen", account("2000000001").getJSONObject("Policy").getString("Name"));

        // confirmation level 0: the slider alone approves
        ui = open(create("\"Type\":\"AddAccount\",\"AccountUIN\":\"3000000001\",\"ConfirmationLevel\":0"));
        // The request carries no name, so "Savings" comes from the operation data the server built
        // for account 3000000001.
        assertTrue(ui.screen(), ui.screen().contains("Savings"));
        ((OnMessageActivity) ui.activity()).onSliderOK();
        // onSliderOK is called on the activity in place of a drag; settle then runs the reply
        // until the result screen shows.
        ui.settle();
        showsAndCloses(ui, "Add account accepted");
        assertEquals("Savings", account("3000000001").getString("Name"));
    }

    @Test
    public void aRejectedCustomOperationShowsItsFailureText() throws Exception {
        // A custom operation brings its own form: title and message for the question, and the
        // texts shown on success and on failure.
        String id = create("\"Type\":\"CustomOperation\",\"AccountUIN\":\"1000000001\",\"Form\":{\"title\":\"Card limit\","
                + "\"message\":\"Raise to 5000?\",\"success\":\"Limit raised\",\"failure\":\"Limit kept\"}");
        Ui ui = open(id);
        assertTrue(ui.screen(), ui.screen().contains("Card limit") && ui.screen().contains("Raise to 5000?"));

        ((OnMessageActivity) ui.activity()).onSliderCancel();
        // The cancel goes to the server during settle, before the result screen is read.
        ui.settle();

        showsAndCloses(ui, "Limit kept");
        // GetTransactions filtered by the operation's Id lists it first; its status 2 records the
        // rejection.
        assertEquals(2, service("GetTransactions", "\"TransactionId\":\"" + id + "\"")
                .getJSONArray("Transactions").getJSONObject(0).getInt("Status"));
    }

    /**
     * Returns the status of the first entry named Hotel on card 1000000001, or -1 when there is
     * none, so a missing entry fails the equality checks instead of throwing.
     */
    private static int hotelStatus() throws Exception {
        JSONArray list = service("GetPreAuthorizations", "\"AccountUIN\":\"1000000001\"").getJSONArray("PreAuthorizations");
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("Name").equals("Hotel")) {
                return list.getJSONObject(i).getInt("Status");
            }
        }
        return -1;
    }

    /** Another party (a merchant, the bank) makes an operation for alice at the server; returns its Id. */
    private static String create(String keys) throws Exception {
        // keys must be comma-separated JSON members without outer braces, because they are spliced
        // after Username into one object.
        return new JSONObject(StandIn.post("/Test/CreateOperation", "{\"Username\":\"alice\"," + keys + "}")).getString("Id");
    }

    /**
     * Opens the operation as TransactionHistoryDetailFragment does with the GetTransactionNotification reply.
     */
    private static Ui open(String id) throws Exception {
        // The reply's Data object holds the payload's own Data string and Key, which the push
        // message would carry.
        JSONObject data = service("GetTransactionNotification", "\"Id\":\"" + id + "\"").getJSONObject("Data");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnMessageActivity.class);
        intent.putExtra("com.ipsidy.idlok.fcm.message.data", data.getString("Data"));
        intent.putExtra("com.ipsidy.idlok.fcm.message.key", data.getString("Key"));
        intent.putExtra("com.ipsidy.idlok.fcm.message.version", "5.1.0");
        return new Ui(OnMessageActivity.class, intent);
    }

    /** The result screen shows the text; a tap on it closes the screen, before the next one opens. */
    private static void showsAndCloses(Ui ui, String text) {
        // Only the first Ui activity is never popped by settle, so activity() still answers after
        // the tap and can be checked for finishing.
        assertTrue(ui.screen(), ui.screen().contains(text));
        ui.tap("WelcomeFragment_Message");
        assertTrue(ui.activity().isFinishing());
    }

    /**
     * Approves the way a user would: slider OK, settle so the keypad shows, digit keys num_1 to
     * num_6 (which do not settle), then button_ok, which settles.
     */
    private static void approveWithPin(Ui ui) {
        ((OnMessageActivity) ui.activity()).onSliderOK();
        ui.settle();
        for (char digit : "123456".toCharArray()) {
            ui.view("num_" + digit).performClick();
        }
        ui.tap("button_ok");
    }

    /** alice's account as the server's GetStatus lists it. */
    private static JSONObject account(String uin) throws Exception {
        // GetStatus takes no keys of its own, so only alice's login fields are sent.
        JSONArray accounts = service("GetStatus", "").getJSONObject("Info").getJSONArray("Accounts");
        for (int i = 0; i < accounts.length(); i++) {
            if (accounts.getJSONObject(i).getString("UIN").equals(uin)) {
                return accounts.getJSONObject(i);
            }
        }
        // Fails with the full account list rather than returning null, so an absent UIN shows what
        // the server holds.
        throw new AssertionError(uin + " is not alice's: " + accounts);
    }

    /** A call to the IDComplete service as alice; keys are the call's own JSON keys. */
    private static JSONObject service(String name, String keys) throws Exception {
        // An empty keys string adds no comma; a trailing comma would break the JSON.
        JSONObject reply = new JSONObject(StandIn.post("/IDCompleteFrontendEngine/Default/UserAccessService/" + name,
                "{\"ApplicationTypeName\":\"IDComplete\",\"Username\":\"alice\",\"Password\":\"Secret123\""
                        + (keys.isEmpty() ? "" : "," + keys) + "}"));
        // A non-zero Result fails at once with the whole reply as the message, so callers read
        // their fields without checking it.
        assertEquals(reply.toString(), 0, reply.getInt("Result"));
        return reply;
    }
}
