/*
 * Drives the app through the visitor pass screens after logging in, and checks the results both on
 * screen and in the records StandIn holds, which passesTo reads back directly. Each test starts
 * from LoginTest.logIn. The restored helper saves and destroys the current activity, then builds a
 * new MainActivity from that bundle, so pass screens must show themselves again from their saved
 * state.
 */
package com.bellato.idlok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.app.Instrumentation;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.bellato.idlok.util.Util;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import androidx.test.platform.app.InstrumentationRegistry;

/**
 * Visitor passes: issuing one through the four pages, the granted and received passes of a door account
 * (view, revoke), and the visitor pass card.
 */
@RunWith(RobolectricTestRunner.class)
public class VisitorPassTest {

    /**
     * Path prefix for every StandIn request below; the endpoint name is appended to it.
     */
    private static final String DOORS = "/IdACS-2.7.01/web/27c/";

    /**
     * Runs once, before any test logs in, so every test in the class talks to the same StandIn.
     */
    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    /**
     * Counts the passes the fixed grantor account has issued to visitors with exactly this first
     * name, read from the first page of at most 15 records (start 0, size 15), so a match past the
     * fifteenth record is not counted. The count is per returned record: a pass for two doors
     * counts 2, as the first test expects.
     */
    private static int passesTo(String firstName) throws Exception {
        JSONArray passes = new JSONObject(StandIn.post(DOORS + "GetGrantorPasses",
                "{\"accountUIN\":\"2000000001\",\"start\":0,\"size\":15}")).getJSONArray("data");
        int count = 0;
        for (int i = 0; i < passes.length(); i++) {
            if (firstName.equals(passes.getJSONObject(i).getString("VisitorFirstName"))) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void aPassForTwoDoorsIsIssuedThroughTheFourPages() throws Exception {
        Ui ui = LoginTest.logIn("alice", "Secret123");
        ui.menu("main_menu_visitor_pass");
        String page1 = ui.screen();
        assertTrue(page1, page1.contains("Main entrance") && page1.contains("Server room"));
        ui.row("visitor_pass_page_1_list", 0).row("visitor_pass_page_1_list", 1);
        ui.tap("visitor_pass_page_1_next_button");

        ui.tap("visitor_pass_page_2_next_button");

        ui.type("visitor_pass_page_3_first_name", "Dave").type("visitor_pass_page_3_last_name", "Dent")
                .type("visitor_pass_page_3_email", "dave@example.com").type("visitor_pass_page_3_phone", "5551230004");
        ui.tap("visitor_pass_page_3_next_button");

        assertEquals("Dave Dent", ui.text("visitor_pass_page_4_fullname"));
        String page4 = ui.screen();
        assertTrue(page4, page4.contains("Main entrance") && page4.contains("Server room"));
        // Taking the toast count just before submitting lets the next assertion prove that
        // submitting shows exactly one toast, even though the pass covers two doors.
        int toasts = ShadowToast.shownToastCount();
        ui.tap("visitor_pass_page_4_next_button");

        assertEquals("Visitor Pass Requested Successfully", ui.toast());
        assertEquals("one pass, one message", toasts + 1, ShadowToast.shownToastCount());
        ui.view("home_accounts");
        // Two records for the visitor, one for each chosen door, show that both doors reached
        // StandIn.
        assertEquals(2, passesTo("Dave"));
    }

    @Test
    public void theStartPickedOnPage2StaysAfterPage3() {
        Ui ui = LoginTest.logIn("alice", "Secret123");
        ui.menu("main_menu_visitor_pass");
        ui.row("visitor_pass_page_1_list", 0).tap("visitor_pass_page_1_next_button");
        // Two days ahead, so a start that fell back to today would give a different end date.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, 2);
        // Calendar months are zero-based, as DatePickerDialog.updateDate expects, so the fields
        // pass straight through.
        ui.tap("visitor_pass_page_2_start_date");
        ((DatePickerDialog) ShadowDialog.getLatestDialog()).updateDate(start.get(Calendar.YEAR),
                start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH));
        ui.dialogButton(DatePickerDialog.BUTTON_POSITIVE);

        // After going on to page 3 and back, choosing the first period sets the end from the start
        // page 2 still holds. With a start two days ahead, the end shows that same date, while a
        // start reset to today would show today's date.
        ui.tap("visitor_pass_page_2_next_button").back().tap("visitor_pass_page_2_period1");
        assertEquals(Util.formatShortNoTime(start.getTime()), ui.text("visitor_pass_page_2_end_date"));
    }

    @Test
    public void grantedPassesAreViewedAndRevokedAndReceivedOnesOnlyViewed() throws Exception {
        Ui ui = LoginTest.logIn("alice", "Secret123");
        ui.row("accounts_list", 1);

        ui.tap("account_menu_granted_passes");
        ui.row("visitor_passes_list", 0);
        assertEquals("Bob Brown", ui.text("visitor_pass_detail_fullname"));
        assertTrue(ui.screen(), ui.screen().contains("Main entrance"));
        // Revoking must update the list shown and also remove the record at StandIn, which
        // passesTo checks independently of the screen.
        ui.tap("visitor_pass_detail_revoke_button");
        assertEquals("Visitor pass delete successfully", ui.toast());
        assertFalse(ui.screen(), ui.screen().contains("Bob Brown"));
        assertEquals(0, passesTo("Bob"));

        ui.back().tap("account_menu_received_passes");
        ui.row("visitor_passes_list", 0);
        assertEquals("Carol Clark", ui.text("visitor_pass_detail_fullname"));
        assertTrue(ui.screen(), ui.screen().contains("Car park"));
        // Received passes can only be viewed: the revoke button is GONE, so it takes no layout
        // space either.
        assertEquals(View.GONE, ui.view("visitor_pass_detail_revoke_button").getVisibility());
    }

    /** The process dies, and the system creates the screen in front again from its saved state. */
    private static AppCompatActivity restored(Ui ui) {
        // Saving and then destroying follows the order the system uses before the process dies.
        // The new activity is then created with only that bundle as its saved state.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        Bundle state = new Bundle();
        system.callActivityOnSaveInstanceState(ui.activity(), state);
        system.callActivityOnDestroy(ui.activity());
        return Robolectric.buildActivity(MainActivity.class).setup(state).get();
    }

    @Test
    public void passScreensShowAgainWhenTheSystemRestoresThem() {
        Ui ui = LoginTest.logIn("alice", "Secret123");
        ui.row("accounts_list", 1).tap("account_menu_granted_passes");
        assertEquals("Granted passes", restored(ui).getSupportActionBar().getTitle());

        // restored() destroyed the previous activity, so a fresh login is needed before the second
        // screen is tried.
        ui = LoginTest.logIn("alice", "Secret123");
        ui.row("accounts_list", 1).tap("account_menu_received_passes").row("visitor_passes_list", 0);
        // Reads the field from the rebuilt activity.
        TextView name = restored(ui).findViewById(R.id.visitor_pass_detail_fullname);
        assertEquals("Carol Clark", name.getText().toString());
    }

    @Test
    public void theCardShowsThePassAliceHoldsNotTheOneSheIssuedToday() throws Exception {
        // Alice issued a pass to Erin today: a newer pass than hers from Carol
        String erin = new JSONObject(StandIn.post(DOORS + "CreateUserAccount",
                "{\"firstName\":\"Erin\",\"lastName\":\"Eve\",\"userEmail\":\"erin@example.com\"}")).getString("UUID");
        // Grants the account just created, identified by the UUID that CreateUserAccount returned,
        // access under the logged-in account's number, so it counts as a pass that account issued.
        StandIn.post(DOORS + "GrantAccess2Visitor", "{\"accountUIN\":\"2000000001\",\"outerUUID\":"
                + "\"6a1c0c1e-0001-4000-8000-000000000001\",\"innerUUID\":\"" + erin + "\"}");
        // Timestamps are formatted in UTC with a literal Z, the form RegisterIdLokPass is sent
        // here.
        SimpleDateFormat brivo = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        brivo.setTimeZone(TimeZone.getTimeZone("UTC"));
        // The pass runs from one hour before now to one hour after (3600000 ms each way), so it is
        // current when the card is shown, whatever time the test runs.
        long now = System.currentTimeMillis();
        StandIn.post(DOORS + "RegisterIdLokPass", "{\"uinIdComplete\":\"2000000001\",\"userEmail\":\"erin@example.com\","
                + "\"AccessPointGroupId\":\"6a1c0c1e-0001-4000-8000-000000000001\","
                + "\"EffectiveFrom\":\"" + brivo.format(new Date(now - 3600000)) + "\","
                + "\"EffectiveTo\":\"" + brivo.format(new Date(now + 3600000)) + "\"}");

        Ui ui = LoginTest.logIn("alice", "Secret123");
        ui.menu("main_menu_visitor_pass_card");
        // The card must show the pass the logged-in user holds from another grantor, even though
        // the pass registered above is newer.
        assertEquals("Carol Clark", ui.text("visitor_pass_card_grantor"));
        assertEquals("Alice Adams", ui.text("visitor_pass_card_full_name"));
        assertEquals("Car park", ui.text("visitor_pass_card_door"));
    }
}
