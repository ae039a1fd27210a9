/*
 * Lets the user turn the auto-confirm rule of an account policy on or off and set its amount,
 * working on its own copy of the policy. The caller must supply the account and policy through
 * setAccount and setFullPolicy before the view is created, because onCreateView reads both. The
 * switch and the amount field write into the copy and refresh the summary text, and the amount
 * watcher also checks the entered value against the authorization limit. Pressing OK checks the
 * amount once more and, when it passes, hands the copy to mListener through setAcceptPolicy and
 * leaves the screen.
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
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bellato.idlok.R;
import com.bellato.idlok.model.data.FullPolicyObject;
import com.bellato.idlok.ui.components.CleanableEditText;
import com.bellato.idlok.ui.components.SecondToolbar;
import com.bellato.idlok.util.Util;
import com.bellato.library.model.objects.AccountObject;

import java.math.BigDecimal;
import java.util.Locale;

public class PolicyAcceptFragment extends BaseFragment {

    // Private members -------------------------------------------------------------------------------

    private View                                fragment;

    private SecondToolbar                       mToolbar;
    private Switch                              mSwitch;
    private LinearLayout                        mAmountCell;
    private TextInputLayout                     mAmountLayout;
    private CleanableEditText                   mAmountEdit;

    private SecondToolbar                       mMiddlebar;
    private TextView                            mSummary;

    /**
     * Supplied by the owner; its Name titles the toolbar and its Currency formats the limit in
     * error messages.
     */
    private AccountObject                       account;
    /**
     * Working copy that this screen edits and returns on OK; acceptOn and acceptAmount are the
     * fields it changes.
     */
    private FullPolicyObject                    fullPolicy;

    // A max value of -1 means there is no maximum
    private BigDecimal                          minusOne = new BigDecimal(-1);
    /**
     * Limit taken from the policy's authAmount; entered amounts must stay strictly below it unless
     * it equals minusOne.
     */
    private BigDecimal                          maxValue;

    // Public members --------------------------------------------------------------------------------

    public OnPolicyAcceptFragmentInteractionListener mListener;

    // Overridden methods ----------------------------------------------------------------------------

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Set the main fragment
        fragment = inflater.inflate(R.layout.fragment_policy_accept, container, false);
        mToolbar = fragment.findViewById(R.id.policy_accept_toolbar);
        mSwitch = fragment.findViewById(R.id.policy_accept_switch);
        // Toggling rewrites the amount field from the stored acceptAmount and shows or hides the
        // amount row before the summary is rebuilt.
        mSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                mModify = true;
                fullPolicy.setAcceptState(checked);
                updateCellVisibility();

                mSummary.setText(fullPolicy.generateDescription(mContext, account));
            }
        });
        mAmountCell = fragment.findViewById(R.id.policy_accept_amount_cell);
        mAmountLayout = fragment.findViewById(R.id.policy_accept_amount_layout);
        mAmountEdit = fragment.findViewById(R.id.policy_accept_amount);
        // Runs on every edit of the amount; each pass clears the old error first, so only a
        // problem with the current text is shown.
        TextWatcher amountWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { }

            @Override
            public void afterTextChanged(Editable s) {
                mModify = true;

                mAmountLayout.setError(null);
                mAmountLayout.setErrorEnabled(false);
                String value = s.toString();

                // Strip a leading zero without re-triggering this watcher
                if (value.startsWith("0") && value.length() > 1 && Character.isDigit(value.charAt(1))) {
                    // Only one leading zero before a digit is removed per edit. For example, "05"
                    // becomes "5", while "0." and "0.5" stay as typed. A lone "0" is kept.
                    value = value.substring(1);
                    mAmountEdit.removeTextChangedListener(this);
                    mAmountEdit.setText(value);
                    // Keeps the cursor at the end after the text is replaced.
                    mAmountEdit.setSelection(value.length());
                    mAmountEdit.addTextChangedListener(this);
                }

                // Text such as "." or "1.2.3" makes the BigDecimal constructor throw, and the
                // exception message becomes the field error.
                try {

                    BigDecimal amount = BigDecimal.ZERO;

                    // An empty field counts as zero here, so clearing the field stores zero as
                    // acceptAmount.
                    if (value.length() != 0) {

                        amount = new BigDecimal(value);
                    }

                    // Amounts equal to the limit are rejected too: with a limit of 100, "99.99" is
                    // stored, but "100" shows the maximum message and leaves acceptAmount at its
                    // previous value.
                    if (maxValue.compareTo(minusOne) != 0 && amount.compareTo(maxValue) >= 0) {

                        mAmountLayout.setError(String.format(Locale.getDefault(), "%s %s",
                                getString(R.string.text_maximum_amount),
                                Util.formatMoney(maxValue, account.Currency)));
                    } else {

                        fullPolicy.acceptAmount = amount;
                    }

                    mSummary.setText(fullPolicy.generateDescription(mContext, account));
                } catch (Exception e) {

                    mAmountLayout.setError(e.getLocalizedMessage());
                }

            }
        };
        mAmountEdit.addTextChangedListener(amountWatcher);

        mMiddlebar = fragment.findViewById(R.id.policy_accept_middle_bar);
        // mSummary must be looked up before updateCellVisibility below, because the setText that
        // call makes runs the watcher, which writes to mSummary.
        mSummary = fragment.findViewById(R.id.policy_accept_summary);

        // Load policy data
        mToolbar.setTitle(account.Name);
        mMiddlebar.setTitle(R.string.text_policy_summary);
        mSwitch.setChecked(fullPolicy.acceptOn);
        updateCellVisibility();
        // Shows the limit as a hint in the error slot; it comes after updateCellVisibility because
        // the watcher that call triggers clears any error.
        if (maxValue.compareTo(minusOne) != 0) {

            mAmountLayout.setError(String.format(Locale.getDefault(), "%s %s", getString(R.string.text_maximum_amount),
                    Util.formatMoney(maxValue, account.Currency)));
        }

        mSummary.setText(fullPolicy.generateDescription(mContext, account));

        setHasOptionsMenu(true);
        setTitle(R.string.text_account_settings);
        setRetainInstance(true);

        return  fragment;
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        // Clearing first leaves only this screen's OK item in the menu.
        menu.clear();
        inflater.inflate(R.menu.ok_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        hideKeyboard();
        boolean res;

        switch (item.getItemId()) {

            case R.id.menu_ok:
                okClicked();
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
        }

        return(res);
    }

    // Private methods -------------------------------------------------------------------------------

    private void updateCellVisibility() {

        // Setting the text runs the amount watcher, which also sets mModify and rebuilds the
        // summary.
        mAmountEdit.setText(Util.formatDecimal(fullPolicy.acceptAmount));
        mAmountCell.setVisibility(fullPolicy.acceptOn ? View.VISIBLE : View.GONE);
    }

    /**
     * Repeats the watcher's parsing with one extra rule: when auto-confirm is on, zero or empty
     * text is refused. With the switch off, the policy is returned without looking at the amount.
     */
    private void okClicked() {

        if (fullPolicy.acceptOn) {

            try {

                BigDecimal amount = BigDecimal.ZERO;

                if (mAmountEdit.getText().length() != 0) {

                    amount = new BigDecimal(mAmountEdit.getText().toString());
                }

                if (amount.compareTo(BigDecimal.ZERO) == 0) {

                    mAmountLayout.setError(getString(R.string.text_amount_cannot_be_000));
                } else if (maxValue.compareTo(minusOne) != 0 && amount.compareTo(maxValue) >= 0) {

                    mAmountLayout.setError(String.format(Locale.getDefault(), "%s %s",
                            getString(R.string.text_maximum_amount),
                            Util.formatMoney(maxValue, account.Currency)));
                } else {

                    // The returned copy carries the amount the watcher stored, which, for text
                    // that passes these checks, equals the value just parsed.
                    returnPolicy(fullPolicy);
                    goBackStack();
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
     * With no listener set, the edits are dropped, and okClicked still leaves the screen.
     */
    private void returnPolicy(FullPolicyObject policy) {

        if (mListener != null)
            mListener.setAcceptPolicy(policy);
    }

    // Public methods --------------------------------------------------------------------------------

    public void setAccount(AccountObject account) {

        this.account = account;
    }

    /**
     * A null argument leaves the current policy and limit unchanged. If clone fails, an empty
     * FullPolicyObject is edited instead, while the limit still comes from the argument.
     */
    public void setFullPolicy(FullPolicyObject fullPolicy) {

        if(fullPolicy != null) {

            try {

                this.fullPolicy = (FullPolicyObject) fullPolicy.clone();
            } catch (Exception e) {

                this.fullPolicy = new FullPolicyObject();
            }

            maxValue = fullPolicy.authAmount;
        }
    }

    // On Accept Fragment Listener events ------------------------------------------------------------

    public interface OnPolicyAcceptFragmentInteractionListener {

        /**
         * Receives the edited copy when OK passes its checks or when auto-confirm is off.
         */
        void setAcceptPolicy(FullPolicyObject policy);
    }
}
