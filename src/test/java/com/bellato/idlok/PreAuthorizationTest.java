/*
 * Covers the pre-authorization screens of alice's first account against the test server: the list,
 * the add form and its checks, the detail screen and its cancel, and the date text sent to the
 * server. Each test logs in afresh and opens the list from the first account row. The server
 * starts once for the class, so an entry added by one test stays listed for the others.
 */
package com.bellato.idlok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TextInputLayout;
import android.view.View;
import android.widget.AdapterView;

import com.bellato.idlok.util.Util;
import com.bellato.library.model.objects.PreAuthorizationObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * An account's pre-authorizations: listed, added with the form, opened and cancelled, against the
 * stand-in server (alice's Everyday card holds "Monthly rent").
 */
@RunWith(RobolectricTestRunner.class)
public class PreAuthorizationTest {

    @BeforeClass
    public static void server() throws Exception {
        StandIn.start();
    }

    private static Ui list() {
        Ui ui = LoginTest.logIn("alice", "Secret123");
        // Opens row 0 of accounts_list, then that account's pre-authorization menu item.
        return ui.row("accounts_list", 0).tap("account_menu_preauth");
    }

    /** The row after the pre-authorizations, which adds one. */
    private static Ui addRow(Ui ui) {
        // The add row is the list's last item, at the adapter count minus one; tapping it opens
        // the form.
        return ui.row("pre_authorization_list", ((AdapterView<?>) ui.view("pre_authorization_list")).getCount() - 1);
    }

    private static long time(Ui ui, String idName) throws Exception {
        // Parses a shown date with the default medium date-time format, giving milliseconds that
        // two dates can be subtracted in.
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).parse(ui.text(idName)).getTime();
    }

    @Test
    public void aPreAuthorizationIsAddedViewedAndCancelled() throws Exception {
        Ui ui = list();
        assertTrue(ui.screen(), ui.screen().contains("Monthly rent"));

        addRow(ui);
        ui.type("add_pre_authorization_name", "Groceries").type("add_pre_authorization_min_amount", "10")
                .type("add_pre_authorization_max_amount", "50").tap("add_pre_authorization_period2").menu("menu_ok");
        assertEquals("Pre authorization entry successful", ui.toast());
        String screen = ui.screen();
        // The row shows the typed 10 and 50 as dollars with two decimals.
        assertTrue(screen, screen.contains("Groceries") && screen.contains("Amount: $10.00 - $50.00"));

        // newest first
        ui.row("pre_authorization_list", 0);
        assertEquals("Groceries", ui.text("pre_authorization_details_name"));
        assertEquals("$50.00", ui.text("pre_authorization_details_max_amount"));
        assertEquals("Open active", ui.text("pre_authorization_details_status"));
        // With the period option tapped on the form, the end date must be exactly 3,600,000 ms
        // (one hour) after the start date.
        assertEquals(60 * 60 * 1000, time(ui, "pre_authorization_details_end_date") - time(ui, "pre_authorization_details_start_date"));

        ui.tap("pre_authorization_details_delete");
        assertEquals("Pre authorization delete successfully", ui.toast());
        // the list again, its first row with the cancelled mark
        assertTrue(ui.screen(), ui.screen().contains("pre_authorization_cell_icon] \ue5cd\n[text pre_authorization_list_cell_name] Groceries"));
        // Reopened, the cancelled entry reads Cancelled and its delete button is hidden.
        ui.row("pre_authorization_list", 0);
        assertEquals("Cancelled", ui.text("pre_authorization_details_status"));
        assertEquals(View.GONE, ui.view("pre_authorization_details_delete").getVisibility());
    }

    /** A pre-authorization whose account the session lacks is still listed and shown. */
    @Test
    public void aPreAuthorizationWithoutItsAccountIsShown() {
        Ui ui = list();
        // The adapter's first item is changed in place, so the next render of the list and of the
        // detail screen both see a null Account.
        PreAuthorizationObject first = (PreAuthorizationObject) ((AdapterView<?>) ui.view("pre_authorization_list")).getItemAtPosition(0);
        first.Account = null;
        assertTrue(ui.screen(), ui.screen().contains("pre_authorization_list_cell_name] " + first.Name));
        assertEquals(first.Name, ui.row("pre_authorization_list", 0).text("pre_authorization_details_name"));
    }

    @Test
    public void theFormNeedsANameAndAMaximumAboveTheMinimum() {
        // Equal amounts with an empty name: the first OK is checked only for the name error.
        Ui ui = addRow(list());
        ui.type("add_pre_authorization_min_amount", "50").type("add_pre_authorization_max_amount", "50").menu("menu_ok");
        assertEquals("Name cannot be empty", ((TextInputLayout) ui.view("add_pre_authorization_name_layout")).getError());

        // With a name given, equal minimum and maximum fail the strict greater-than rule.
        ui.type("add_pre_authorization_name", "Groceries").menu("menu_ok");
        assertEquals("Maximum must be greater than minimum amount",
                ((TextInputLayout) ui.view("add_pre_authorization_max_amount_layout")).getError());
    }

    /** The dates a pre-authorization sends and reads keep ASCII digits where the phone writes Persian ones. */
    @Test
    public void requestDatesKeepAsciiDigitsInAPersianLocale() {
        // The default locale is restored in finally, so later tests in this JVM keep it even if an
        // assertion fails.
        Locale locale = Locale.getDefault();
        Locale.setDefault(new Locale("fa"));
        try {
            // Date 0 must come out as the fourteen ASCII digits 19700101000000 from both
            // formatters.
            assertEquals("19700101000000", Util.formatDateToJSON(new Date(0)));
            assertEquals("19700101000000", Util.getDateFormatToRequestUrl().format(new Date(0)));
        } finally {
            Locale.setDefault(locale);
        }
    }
}
