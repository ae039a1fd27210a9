/*
 * Lets the user edit the reject part of an account's policy on a private copy of a
 * FullPolicyObject. When OK passes validation, the copy is handed back through mListener. The host
 * must call setAccount and setFullPolicy with non-null values before the view is built, because
 * onCreateView reads the account name, the policy and minValue. Three inputs change the copy: the
 * reject switch sets the reject state, the deny-all switch turns deny-all on or off, and the
 * amount field writes authAmount. After each change, updateCellVisibility re-syncs the cells and
 * the summary text is rebuilt from the policy.
 */
package com.bellato.idlok.ui;

import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bellato.idlok.R;
import com.bellato.idlok.model.data.FullPolicyObject;
import com.bellato.idlok.ui.components.SecondToolbar;
import com.bellato.idlok.util.Util;
import com.bellato.library.model.objects.AccountObject;

import java.math.BigDecimal;
import java.util.Locale;

public class PolicyRejectFragment extends BaseFragment {
    private View fragment;

    private SecondToolbar mToolbar;
    private Switch mSwitch;

    private LinearLayout mSwitchDenyAllCell;
    private Switch mSwitchDenyAll;

    private LinearLayout mAmountCell;
    private TextInputLayout mAmountLayout;
    private EditText mAmountEdit;

    private SecondToolbar mMiddlebar;
    private TextView mSummary;

    private AccountObject account;
    private FullPolicyObject fullPolicy;
    /**
     * Amount that the reject threshold must strictly exceed, taken from the policy's acceptAmount;
     * a value equal to minusOne means no minimum applies and the check is skipped.
     */
    private BigDecimal minValue;
    /**
     * Sentinel compared through compareTo, which ignores scale, so both -1 and -1.00 count as no
     * minimum.
     */
    private BigDecimal minusOne = new BigDecimal(-1);

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragment = inflater.inflate(R.layout.fragment_policy_reject, container, false);

        mToolbar = fragment.findViewById(R.id.policy_reject_toolbar);

        mSwitch = fragment.findViewById(R.id.policy_reject_switch);
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                mModify = true;

                fullPolicy.setRejectState(checked);

                // Re-syncs the deny-all and amount cells with the new state; this can in turn fire
                // the deny-all listener and the amount watcher.
                updateCellVisibility();

                mSummary.setText(fullPolicy.generateDescription(mContext, account));
            }
        });

        mSwitchDenyAllCell = fragment.findViewById(R.id.policy_reject_all_cell);
        mSwitchDenyAll = fragment.findViewById(R.id.policy_reject_all_switch);
        mSwitchDenyAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                mModify = true;

                if (checked) {
                    fullPolicy.setPolicyDenyAll();
                } else {
                    fullPolicy.offPolicyDenyAll();
                }

                // Re-reads the minimum after deny-all has changed the policy, so later amount
                // checks use the acceptAmount the policy now holds.
                minValue = fullPolicy.acceptAmount;
                updateCellVisibility();

                mSummary.setText(fullPolicy.generateDescription(mContext, account));
            }
        });

        mAmountCell = fragment.findViewById(R.id.policy_reject_amount_cell);
        mAmountLayout = fragment.findViewById(R.id.policy_reject_amount_layout);
        mAmountEdit = fragment.findViewById(R.id.policy_reject_amount);
        TextWatcher amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                mModify = true;

                // Clears the previous message so that only the outcome of this edit is shown.
                mAmountLayout.setError(null);
                mAmountLayout.setErrorEnabled(false);

                String value = s.toString();
                // Drops one leading zero before a digit per edit, for example "05" becomes "5",
                // while "0.5" stays. A lone "0" is kept.
                if (value.startsWith("0") && value.length() > 1 && Character.isDigit(value.charAt(1))) {
                    value = value.substring(1);
                    // The watcher is detached while the trimmed text is written back, so setText
                    // does not re-enter afterTextChanged; the cursor is then moved to the end.
                    mAmountEdit.removeTextChangedListener(this);
                    mAmountEdit.setText(value);
                    mAmountEdit.setSelection(value.length());
                    mAmountEdit.addTextChangedListener(this);
                }

                try {
                    BigDecimal amount = BigDecimal.ZERO;
                    // An empty field counts as zero, which fails any positive minimum and is
                    // refused later by okClicked.
                    if (value.length() != 0) {
                        amount = new BigDecimal(value);
                    }
                    // The amount must be strictly above the minimum: with minValue 100, an entry
                    // of 100 shows the error and 100.01 is stored in authAmount. A refused value
                    // leaves authAmount unchanged.
                    if (minValue.compareTo(minusOne) != 0 && amount.compareTo(minValue) <= 0) {
                        mAmountLayout.setError(String.format(Locale.getDefault(), "%s %s",
                                getString(R.string.text_minimum_amount),
                                Util.formatMoney(minValue, account.Currency)));
                    } else {
                        fullPolicy.authAmount = amount;
                    }

                    mSummary.setText(fullPolicy.generateDescription(mContext, account));
                } catch (Exception e) {
                    // Text that BigDecimal cannot parse, such as a lone ".", shows the parser's
                    // message as the field error.
                    mAmountLayout.setError(e.getLocalizedMessage());
                }
            }
        };
        mAmountEdit.addTextChangedListener(amountWatcher);

        mMiddlebar = fragment.findViewById(R.id.policy_reject_middle_bar);

        mSummary = fragment.findViewById(R.id.policy_reject_summary);

        mToolbar.setTitle(account.Name);
        mMiddlebar.setTitle(R.string.text_policy_summary);

        // Fires the reject listener only when this changes the switch state; updateCellVisibility
        // runs afterwards either way, so the cells match rejectOn.
        mSwitch.setChecked(fullPolicy.rejectOn);
        updateCellVisibility();

        // Shows the minimum as the field's error text up front, before the user types anything.
        if (minValue.compareTo(minusOne) != 0) {
            mAmountLayout.setError(String.format(Locale.getDefault(), "%s %s",
                    getString(R.string.text_minimum_amount),
                    Util.formatMoney(minValue, account.Currency)));
        }

        mSummary.setText(fullPolicy.generateDescription(mContext, account));

        setHasOptionsMenu(true);
        setTitle(R.string.text_account_settings);

        // Keeps this instance, together with its account and policy copy, across configuration
        // changes, because neither is written to the Bundle.
        setRetainInstance(true);

        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items added elsewhere so that only the OK item shows.
        menu.clear();

        inflater.inflate(R.menu.ok_menu, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Hides the keyboard for every menu item, before the item is handled.
        hideKeyboard();

        boolean result;
        switch (item.getItemId()) {
            case R.id.menu_ok:
                result = true;

                okClicked();
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Derives the cells from the policy flags. With reject off, both cells are hidden. With reject
     * on and both accept and auth off, deny-all is checked and the amount cell is hidden.
     * Otherwise deny-all is unchecked and the amount field is refilled from authAmount. Setting
     * the switch fires its listener only when the state changes, while setText always runs the
     * amount watcher.
     */
    private void updateCellVisibility() {
        if (fullPolicy.rejectOn) {
            if (!fullPolicy.acceptOn && !fullPolicy.authOn && fullPolicy.rejectOn) {
                mSwitchDenyAll.setChecked(true);
                mAmountCell.setVisibility(View.GONE);
            } else {
                mSwitchDenyAll.setChecked(false);
                mAmountEdit.setText(Util.formatDecimal(fullPolicy.authAmount));
                mAmountCell.setVisibility(View.VISIBLE);
            }

            mSwitchDenyAllCell.setVisibility(View.VISIBLE);
        } else {
            mSwitchDenyAllCell.setVisibility(View.GONE);
            mAmountCell.setVisibility(View.GONE);
        }
    }

    /**
     * Validates only when an amount threshold applies, that is with reject on and deny-all off;
     * otherwise the policy is returned as it is. The text is parsed again here because authAmount
     * keeps the last valid value, not what is on screen.
     */
    private void okClicked() {
        if (fullPolicy.rejectOn && !mSwitchDenyAll.isChecked()) {
            try {
                BigDecimal amount = BigDecimal.ZERO;
                if (mAmountEdit.getText().length() != 0) {
                    amount = new BigDecimal(mAmountEdit.getText().toString());
                }
                // compareTo ignores scale, so "0", "0.00" and an empty field are all refused.
                if (amount.compareTo(BigDecimal.ZERO) == 0) {
                    mAmountLayout.setError(getString(R.string.text_amount_cannot_be_000));
                } else {
                    if (minValue.compareTo(minusOne) != 0 && amount.compareTo(minValue) <= 0) {
                        mAmountLayout.setError(String.format(Locale.getDefault(), "%s %s",
                                getString(R.string.text_minimum_amount),
                                Util.formatMoney(minValue, account.Currency)));
                    } else {
                        // Hands the copy back before leaving the screen.
                        returnPolicy(fullPolicy);

                        goBackStack();
                    }
                }
            } catch (Exception e) {
                mAmountLayout.setError(e.getLocalizedMessage());
            }
        } else {
            returnPolicy(fullPolicy);

            goBackStack();
        }
    }

    /**
     * With no listener set the result is dropped, although okClicked still leaves the screen.
     */
    private void returnPolicy(FullPolicyObject policy) {
        if (mListener != null) {
            mListener.setRejectPolicy(policy);
        }
    }

    public void setAccount(AccountObject account) {
        this.account = account;
    }

    /**
     * Works on a clone, so edits reach the caller only through returnPolicy; if cloning throws, an
     * empty FullPolicyObject is used instead. A null argument changes nothing.
     */
    public void setFullPolicy(FullPolicyObject fullPolicy) {
        if (fullPolicy != null) {
            try {
                this.fullPolicy = (FullPolicyObject) fullPolicy.clone();
            } catch (Exception e) {
                this.fullPolicy = new FullPolicyObject();
            }

            // The minimum is read from the argument rather than the copy, so it still holds when
            // the clone fell back to an empty object.
            this.minValue = fullPolicy.acceptAmount;
        }
    }

    public interface OnPolicyRejectFragmentInteractionListener {
        void setRejectPolicy(FullPolicyObject policy);
    }

    /**
     * Set by the host; receives the edited policy from returnPolicy.
     */
    public OnPolicyRejectFragmentInteractionListener mListener;
}
