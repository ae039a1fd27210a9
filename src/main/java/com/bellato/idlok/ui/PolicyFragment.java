/*
 * Shows an account's policy as three rows plus a summary, and lets the user edit the auto-confirm
 * and auto-deny thresholds in child screens. Each child gets the account and the current
 * FullPolicyObject, then sends its edited copy back through setAcceptPolicy or setRejectPolicy,
 * which replaces fullPolicy and sets mModify. On OK with changes pending, the policy goes to the
 * server as a SetAccountPolicyRequest; on success the screen calls SessionService.updateInfo and
 * goes back. While the screen is resumed, a local broadcast reloads the account and its policy
 * from SessionService.
 */
package com.bellato.idlok.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.model.data.FullPolicyObject;
import com.bellato.idlok.ui.components.PolicyMenuCell;
import com.bellato.idlok.ui.components.SecondToolbar;
import com.bellato.library.model.objects.AccountObject;
import com.bellato.library.model.objects.PolicyObject;
import com.bellato.library.model.requests.SetAccountPolicyRequest;

public class PolicyFragment extends BaseFragment implements PolicyAcceptFragment.OnPolicyAcceptFragmentInteractionListener,
                                                            PolicyRejectFragment.OnPolicyRejectFragmentInteractionListener {

    // Private members -------------------------------------------------------------------------------

    private View                                        fragment;
    private SecondToolbar                               mSecondToolbar;
    private PolicyMenuCell                              acceptCell;
    private PolicyMenuCell                              authCell;
    private PolicyMenuCell                              rejectCell;
    /**
     * Registered in onResume and unregistered in onPause, so reloads happen only while this screen
     * is resumed.
     */
    private BroadcastReceiver                           mAccountUpdated;

    private SecondToolbar                               mMiddlebar;
    private TextView                                    mSummary;

    private AccountObject                               account;
    private FullPolicyObject                            fullPolicy;

    // Overridden methods ----------------------------------------------------------------------------

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Reloads the account from SessionService when setAccount was called before the fragment
        // was created; with no account yet it does nothing.
        updateOnResume();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragment = inflater.inflate(R.layout.fragment_policy, container, false);

        mSecondToolbar = fragment.findViewById(R.id.policy_menu_toolbar);
        acceptCell = fragment.findViewById(R.id.policy_menu_accept);
        acceptCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                policyAcceptView();
            }
        });
        // The verification row has no click listener and is shown fixed on with no arrow, so it is
        // for display only.
        authCell = fragment.findViewById(R.id.policy_menu_auth);
        rejectCell = fragment.findViewById(R.id.policy_menu_reject);
        rejectCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                policyRejectView();
            }
        });

        mMiddlebar = fragment.findViewById(R.id.policy_menu_middle_bar);
        mSummary = fragment.findViewById(R.id.policy_menu_summary);

        // Load policy
        mSecondToolbar.setTitle(account.Name);
        mMiddlebar.setTitle(R.string.text_policy_summary);
        authCell.setTitle(R.string.text_verification);
        authCell.setArrowVisibility(false);
        authCell.setState(true);
        acceptCell.setTitle(R.string.text_auto_confirm_threshold);
        acceptCell.setState(fullPolicy.acceptOn);
        rejectCell.setTitle(R.string.text_auto_deny_threshold);
        rejectCell.setState(fullPolicy.rejectOn);

        // The summary is built from the account and policy that setAccount prepared, so setAccount
        // must run before the view is created.
        mSummary.setText(fullPolicy.generateDescription(mContext, account));

        mAccountUpdated = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateOnResume();
            }
        };

        setHasOptionsMenu(true);
        setTitle(R.string.text_account_settings);
        setRetainInstance(true);

        mModal = true;
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Listens for the account-updated action and reloads through updateOnResume, which also
        // retitles the toolbar.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAccountUpdated,
                new IntentFilter("com.bellato.idcomplete.account.info.updated"));

    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAccountUpdated);
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, final MenuInflater inflater) {
        menu.clear();
        inflater.inflate(R.menu.ok_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean res;

        switch (item.getItemId()) {

            case R.id.menu_ok:
                // mModify is set by the child-screen callbacks and by operationCanceled.
                if (mModify) {

                    PolicyObject policy = fullPolicy.getPolicy();

                    // When getPolicy returns null, nothing is sent and the screen stays open.
                    if (policy != null) {

                        sendPolicy(policy);
                    }
                } else {

                    // Nothing changed, so no request is made and the screen just closes.
                    goBackStack();
                }
                res = true;
                break;

            default:
                res = super.onOptionsItemSelected(item);
        }

        return(res);
    }

    // Public methods --------------------------------------------------------------------------------

    public void setAccount(AccountObject account) {

        // Every non-null account replaces fullPolicy with one built from account.Policy, so a
        // reload overwrites edits not yet sent.
        this.account = account;
        if(account != null) {

            setFullPolicy(new FullPolicyObject(account.Policy));
        }
    }

    public void setFullPolicy(FullPolicyObject fullPolicy) {

        if(fullPolicy != null) {

            this.fullPolicy = fullPolicy;

            // The null checks let this run before onCreateView, when the owner calls setAccount
            // ahead of the views; onCreateView then fills the cells and summary itself.
            if(acceptCell != null)
                acceptCell.setState(fullPolicy.acceptOn);
            if(rejectCell != null)
                rejectCell.setState(fullPolicy.rejectOn);

            if(mSummary != null)
                mSummary.setText(fullPolicy.generateDescription(mContext, account));
        }
    }

    // Private methods -------------------------------------------------------------------------------

    private void updateOnResume() {

        if (account != null) {

            SessionService session = SessionService.getInstance();
            // Looks the account up again by UIN, so the name and policy follow the session's
            // latest data.
            this.setAccount(session.getAccountByUIN(account.UIN));

            if (mSecondToolbar != null) {

                // Only retitles once the views exist; setFullPolicy, through setAccount, refreshes
                // the cells and summary.
                mSecondToolbar.setTitle(account.Name);
            }
        }
    }

    private void policyAcceptView() {

        PolicyAcceptFragment fragment = new PolicyAcceptFragment();
        // The child gets a reference to this same fullPolicy; the accept screen clones it, so its
        // edits reach this screen only through setAcceptPolicy.
        fragment.mListener = this;
        fragment.setAccount(account);
        fragment.setFullPolicy(fullPolicy);
        openNextFragment(fragment, "PolicyAcceptFragment");
    }

    private void policyRejectView() {

        PolicyRejectFragment fragment = new PolicyRejectFragment();
        fragment.mListener = this;
        fragment.setAccount(account);
        fragment.setFullPolicy(fullPolicy);
        openNextFragment(fragment, "PolicyRejectFragment");
    }

    // On Policy Fragment Listener events ------------------------------------------------------------

    @Override
    public void setAcceptPolicy(FullPolicyObject policy) {

        // Called when the child's OK passes; marking the change makes this screen's OK send a
        // request instead of just going back.
        mModify = true;
        setFullPolicy(policy);
    }

    @Override
    public void setRejectPolicy(FullPolicyObject policy) {

        mModify = true;
        setFullPolicy(policy);
    }

    private void sendPolicy(PolicyObject policy) {

        SessionService session = SessionService.getInstance();

        SetAccountPolicyRequest request = new SetAccountPolicyRequest();
        request.apptype = "IDComplete";
        request.username = session.username;
        request.password = session.password;
        // The credentials come from the session and the UIN from the account being edited; the
        // policy name and rules come from getPolicy.
        request.UIN = this.account.UIN;
        request.PolicyName = policy.Name;
        request.PolicyRules = policy.Rules;

        sendRequest(request, R.string.text_account_settings);
    }

    @Override
    protected void operationSucceeded() {

        super.operationSucceeded();

        // Clears the pending flag, so a later OK would go back without resending the saved policy.
        mModify = false;

        Log.d(this.getClass().getName(), "Policy successfully saved");
        Toast.makeText(mActivity, R.string.text_account_policy_update_successful, Toast.LENGTH_SHORT).show();
        SessionService.getInstance().updateInfo();
        goBackStack();
    }

    @Override
    protected void operationCanceled() {

        super.operationCanceled();

        // The edits are still unsaved, so the screen stays open and OK sends them again.
        mModify = true;

        Log.d(this.getClass().getName(), "Operation successfully canceled");
        Toast.makeText(mActivity, R.string.text_account_policy_update_failed, Toast.LENGTH_SHORT).show();
    }

}
