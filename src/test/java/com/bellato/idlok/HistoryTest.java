/*
 * Checks the transaction history screens against StandIn's data, plus one unit check of
 * TransactionHistoryCell's row recycling. row finds a list position by merchant text by having the
 * adapter build each row, so it does not depend on the list's order or on which rows are laid out.
 * The pending-payment test registers the phone's key, creates a payment at StandIn, answers it
 * from the history detail through OnMessageActivity's slider and PIN, then expects MainActivity
 * back with the updated status.
 */
package com.bellato.idlok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.bellato.idlok.ui.TransactionHistoryCell;
import com.bellato.library.model.objects.TransactionHistoryObject;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/**
 * The transaction history: all of it on Home, one account's, a row's detail, and a pending payment
 * answered again from its detail.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /** The position of the history row whose merchant is the given one. */
    private static int row(Ui ui, String merchant) {
        ListView list = (ListView) ui.view("transaction_history_list");
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with a null convertView builds a fresh row, so each position's merchant is
            // read without relying on what the ListView has laid out.
            View row = list.getAdapter().getView(i, null, list);
            if (merchant.equals(((TextView) row.findViewById(R.id.transaction_history_cell_merchant)).getText().toString())) {
                return i;
            }
        }
        // The message carries the whole screen text, so a failure shows which merchants were
        // listed.
        throw new AssertionError("No row " + merchant + ":\n" + ui.screen());
    }

    @Test
    public void allHistoryOneAccountsHistoryAndADetail() {
        Ui ui = LoginTest.logIn("alice", "Secret123").tap("home_history");
        String all = ui.screen();
        // The Home history spans all accounts, so it holds payments and the Main entrance entry
        // together.
        assertTrue(all, all.contains("Corner Bakery") && all.contains("$42.90") && all.contains("Main entrance"));

        // Opening by merchant, not by a fixed position, keeps the test independent of the list's
        // order.
        ui.row("transaction_history_list", row(ui, "Corner Bakery"));
        assertEquals("Corner Bakery", ui.text("transaction_history_details_merchant"));
        assertEquals("$42.90", ui.text("transaction_history_details_amount"));
        assertEquals("Approved", ui.text("transaction_history_details_status"));

        // Back to Home, then the first account's own history through its menu.
        ui.back().tap("home_accounts").row("accounts_list", 0).tap("account_menu_history");
        String one = ui.screen();
        // One account's history keeps its two payments but drops the Main entrance entry the full
        // history showed.
        assertTrue(one, one.contains("Corner Bakery") && one.contains("Electro Store") && !one.contains("Main entrance"));
    }

    /** A recycled row keeps no text of the row it showed before, here for a reply with no merchant. */
    @Test
    public void aRecycledRowShowsOnlyItsOwnTransaction() throws Exception {
        ArrayList<TransactionHistoryObject> rows = new ArrayList<>();
        rows.add(new TransactionHistoryObject(new JSONObject("{\"Merchant\":\"Shop\",\"Currency\":\"USD\"}")));
        rows.add(new TransactionHistoryObject(new JSONObject("{\"Merchant\":null,\"Currency\":\"USD\"}")));
        TransactionHistoryCell cell = new TransactionHistoryCell(RuntimeEnvironment.getApplication(), rows);
        // Row 0 is built first and its view passed as convertView for row 1, as ListView recycling
        // does; a Merchant of JSON null must then blank the old Shop text instead of leaving it.
        View row = cell.getView(1, cell.getView(0, null, null), null);
        assertEquals("", ((TextView) row.findViewById(R.id.transaction_history_cell_merchant)).getText().toString());
    }

    @Test
    public void aPendingPaymentIsApprovedFromItsDetail() throws Exception {
        // Calls that test's @Before method by hand, so the server holds this phone's public key
        // and can encrypt the payment's notification.
        new OnMessageActivityTest().registerPhone();
        // Creates a new pending payment of 12.50 USD at merchant Shop on account 1000000001.
        StandIn.post("/Test/CreateOperation", "{\"Username\":\"alice\",\"Type\":\"Transaction\","
                + "\"AccountUIN\":\"1000000001\",\"Amount\":\"12.50\",\"Currency\":\"USD\",\"Merchant\":\"Shop\"}");
        Ui ui = LoginTest.logIn("alice", "Secret123").tap("home_history");
        ui.row("transaction_history_list", row(ui, "Shop"));
        assertEquals("Shop", ui.text("transaction_history_details_merchant"));
        assertEquals("Pending", ui.text("transaction_history_details_status"));

        // Retry opens OnMessageActivity; onSliderOK is called directly instead of dragging the
        // slider, then settle runs before the PIN keys are used.
        ui.tap("transaction_history_details_retry_button");
        ((OnMessageActivity) ui.activity()).onSliderOK();
        ui.settle();
        for (char digit : "123456".toCharArray()) {
            ui.view("num_" + digit).performClick();
        }
        // WelcomeFragment_Message dismisses the result, returning to MainActivity, where the
        // detail must show the new status and hide Retry.
        ui.tap("button_ok").tap("WelcomeFragment_Message");

        assertTrue(ui.activity() instanceof MainActivity);
        assertEquals("Approved", ui.text("transaction_history_details_status"));
        assertEquals(View.GONE, ui.view("transaction_history_details_retry_button").getVisibility());
    }
}
