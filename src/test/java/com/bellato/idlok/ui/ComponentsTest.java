/*
 * Builds AccountCell, SegmentedGroup and PhoneEdit on a plain AppCompatActivity and checks the
 * behaviour screens rely on. That covers the account adapter's row order and view types, the
 * group's listener firing for checks made in code, and how PhoneEdit handles a missing number and
 * an error shown earlier.
 */
package com.bellato.idlok.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.bellato.idlok.R;
import com.bellato.idlok.ui.components.PhoneEdit;
import com.bellato.idlok.ui.components.SegmentedGroup;
import com.bellato.library.model.objects.AccountObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The rules of the ui-a components that screens rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own freshly set up activity.
     */
    private final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();

    /**
     * Only Name and UIN are set, the two fields the cell is checked for.
     */
    private static AccountObject account(String name, String uin) {
        AccountObject account = new AccountObject();
        account.Name = name;
        account.UIN = uin;
        return account;
    }

    /** AccountsFragment opens Accounts.get(pos) for type 0 and the add screen for type 1. */
    @Test
    public void accountRowsComeFirstInOrderAndTheAddRowLast() {
        AccountCell cell = new AccountCell(activity, new ArrayList<>(Arrays.asList(account("Card", "111"), account("Office", "222"))));
        ListView list = new ListView(activity);

        // Two accounts give three rows: the accounts at positions 0 and 1, then the add row at
        // position 2 (count = accounts + 1).
        assertEquals(3, cell.getCount());
        View second = cell.getView(1, null, list);
        assertEquals(0, cell.getItemViewType(1));
        assertEquals("Office", ((TextView) second.findViewById(R.id.account_cell_name)).getText().toString());
        assertEquals("222", ((TextView) second.findViewById(R.id.account_cell_uin)).getText().toString());
        assertEquals(1, cell.getItemViewType(2));
        // The add row's view is itself the TextView, not a layout holding one.
        assertEquals("Add account", ((TextView) cell.getView(2, null, list)).getText().toString());
    }

    /** AddPreAuthorizationFragment and VisitorPassPage2Fragment set their period by check() in code. */
    @Test
    public void theListenerHearsChecksMadeInCodeAndClearCheck() {
        SegmentedGroup group = new SegmentedGroup(activity);
        RadioButton hour = new RadioButton(activity);
        hour.setId(R.id.add_pre_authorization_period2);
        hour.setTag("60");
        // An unlabelled button sits before the target, so check() must find the button by id, not
        // by position.
        group.addView(new RadioButton(activity));
        group.addView(hour);
        final Object[] heard = new Object[2];
        group.setSegmentedGroupListener(new SegmentedGroup.SegmentedGroupListener() {
            @Override
            public void OnCheckChanged(SegmentedGroup g, View radioButton, String radioButtonTag) {
                heard[0] = radioButton;
                heard[1] = radioButtonTag;
            }
        });

        // A check made in code, not a tap, must reach the listener with the button and its tag.
        group.check(R.id.add_pre_authorization_period2);
        assertSame(hour, heard[0]);
        assertEquals("60", heard[1]);

        // Clearing reports a null button to the listener and leaves no checked id (-1).
        group.clearCheck();
        assertNull(heard[0]);
        assertEquals(-1, group.getCheckedRadioButtonId());
    }

    /** The screens pass TelephonyManager.getLine1Number(), null without a SIM number, and test length(). */
    @Test
    public void aMissingNumberLeavesAnEmptyFieldAndTypingClearsTheError() {
        PhoneEdit phone = new PhoneEdit(activity);
        // A null number reads back as an empty string, so length() on it gives 0.
        phone.setPhoneNumber(null);
        assertEquals("", phone.getPhoneNumber());

        phone.setError("Phone number cannot be empty");
        // Setting a number clears the error shown before, so the layout no longer reports the
        // empty-number message.
        phone.setPhoneNumber("+1 555 0100");
        assertEquals("+1 555 0100", phone.getPhoneNumber());
        assertNull(((android.support.design.widget.TextInputLayout) phone.findViewById(R.id.phone_edit_layout)).getError());
    }
}
