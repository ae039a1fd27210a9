/*
 * Shows the options menu for one account. A toolbar carries the account's name and opens a rename
 * dialog, and menu rows lead to history, pre-authorizations, settings, and granted or received
 * passes. The account must be given through setAccount before the view is built, and each row
 * passes that same object to the screen it opens. On every resume, and on each local broadcast of
 * updated account info while resumed, it re-fetches the account from SessionService by UIN and
 * refreshes the title. A rename is sent as a request through the base class, and the success hook
 * then asks the session to update its info.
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
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.ui.components.AccountMenuCell;
import com.bellato.idlok.ui.components.ChangeAccountNameDialog;
import com.bellato.idlok.ui.components.SecondToolbar;
import com.bellato.idlok.ui.visitorpasses.VisitorPassesFragment;
import com.bellato.library.model.objects.AccountObject;
import com.bellato.library.model.requests.ChangeAccountDisplayNameRequest;

public class AccountFragment extends BaseFragment {
    private static final String DIALOG_FRAGMENT_TAG = "ChangeAccountNameDialog";

    /**
     * Set by the caller through setAccount and replaced on each refresh with the session's copy
     * for the same UIN. It must be non-null before onCreateView runs.
     */
    private AccountObject account;

    private SecondToolbar mSecondToolbar;

    private BroadcastReceiver mAccountUpdated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once per fragment, so the same instance can be registered in onResume and
        // unregistered in onPause.
        mAccountUpdated = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateOnResume();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_account, container, false);

        mSecondToolbar = fragment.findViewById(R.id.account_menu_toolbar);
        // This dereferences account, so setAccount must have been called before the fragment is
        // shown.
        mSecondToolbar.setTitle(account.Name);
        mSecondToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                changeDisplayName();
            }
        });

        AccountMenuCell historyCell = fragment.findViewById(R.id.account_menu_history);
        historyCell.setTitle(R.string.text_authorization_history);
        historyCell.setImage(R.drawable.transaction_history);
        historyCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                transactionView();
            }
        });

        View historySeparator = fragment.findViewById(R.id.account_menu_history_seprator);

        AccountMenuCell preAuth = fragment.findViewById(R.id.account_menu_preauth);
        preAuth.setTitle(R.string.text_pre_authorizations);
        preAuth.setImage(R.drawable.authorization_history);
        preAuth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                preAuthorizationView();
            }
        });
        View preAuthSeparator = fragment.findViewById(R.id.account_menu_preauth_separator);
        // The pre-authorizations row and its separator are hidden for Custom accounts, as are the
        // settings row and its separator further down.
        preAuth.setVisibility(account.Custom ? View.GONE : View.VISIBLE);
        preAuthSeparator.setVisibility(account.Custom ? View.GONE : View.VISIBLE);

        AccountMenuCell grantedPasses = fragment.findViewById(R.id.account_menu_granted_passes);
        grantedPasses.setTitle(R.string.text_granted_passes);
        grantedPasses.setImage(R.drawable.transaction_history);
        grantedPasses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                grantedPassesView();
            }
        });
        View grantedPassesSeparator = fragment.findViewById(R.id.account_menu_granted_passes_separator);
        // The granted and received pass rows, with their separators, appear only when the account
        // HasDoors.
        grantedPasses.setVisibility(account.HasDoors ? View.VISIBLE : View.GONE);
        grantedPassesSeparator.setVisibility(account.HasDoors ? View.VISIBLE : View.GONE);


        AccountMenuCell receivedPasses = fragment.findViewById(R.id.account_menu_received_passes);
        receivedPasses.setTitle(R.string.text_received_passes);
        receivedPasses.setImage(R.drawable.transaction_history);
        receivedPasses.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                receivedPassesView();
            }
        });
        View receivedPassesSeparator = fragment.findViewById(R.id.account_menu_received_passes_separator);
        receivedPasses.setVisibility(account.HasDoors ? View.VISIBLE : View.GONE);
        receivedPassesSeparator.setVisibility(account.HasDoors ? View.VISIBLE : View.GONE);

        AccountMenuCell policy = fragment.findViewById(R.id.account_menu_policy);
        policy.setTitle(R.string.text_account_settings);
        policy.setImage(R.drawable.account_policy_button);
        policy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                policyView();
            }
        });
        View policySeparator = fragment.findViewById(R.id.account_menu_policy_separator);
        policy.setVisibility(account.Custom ? View.GONE : View.VISIBLE);
        policySeparator.setVisibility(account.Custom ? View.GONE : View.VISIBLE);


        setHasOptionsMenu(true);
        setTitle(R.string.text_account_options);

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered only while resumed and paired with the unregister in onPause. Updates sent
        // while paused are missed, and the updateOnResume call below catches up on them.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
                mAccountUpdated, new IntentFilter("com.bellato.idcomplete.account.info.updated"));

        updateOnResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAccountUpdated);
    }

    /**
     * Re-reads the account from SessionService by UIN, so a name changed elsewhere, such as by the
     * rename request, appears in the toolbar. It does nothing before setAccount, and the toolbar
     * check covers calls made before onCreateView has run.
     */
    private void updateOnResume() {
        if (account != null) {
            setAccount(SessionService.getInstance().getAccountByUIN(account.UIN));

            if (mSecondToolbar != null)
                mSecondToolbar.setTitle(account.Name);
        }
    }

    public void setAccount(AccountObject account) {
        this.account = account;
    }

    /**
     * Each navigation method hands the current account to a new fragment and opens it under a tag
     * through the base class.
     */
    private void transactionView() {
        TransactionHistoryFragment historyFragment = new TransactionHistoryFragment();
        historyFragment.setAccount(account);
        openNextFragment(historyFragment, "TransactionHistoryFragment");
    }

    private void preAuthorizationView() {
        PreAuthorizationFragment preAuthFragment = new PreAuthorizationFragment();
        preAuthFragment.setAccount(account);
        openNextFragment(preAuthFragment, "PreAuth");
    }

    private void policyView() {
        PolicyFragment policyFragment = new PolicyFragment();
        policyFragment.setAccount(account);
        openNextFragment(policyFragment, "PolicyFragment");
    }

    /**
     * Both pass views use the same fragment class and tag; only setGrantorMode or setReceiverMode
     * tells them apart.
     */
    private void grantedPassesView() {
        VisitorPassesFragment passesFragment = new VisitorPassesFragment();
        passesFragment.setAccount(account);
        passesFragment.setGrantorMode();
        openNextFragment(passesFragment, "VisitorPassesFragment");
    }

    private void receivedPassesView() {
        VisitorPassesFragment passesFragment = new VisitorPassesFragment();
        passesFragment.setAccount(account);
        passesFragment.setReceiverMode();
        openNextFragment(passesFragment, "VisitorPassesFragment");
    }

    /**
     * Shows a dialog that cannot be canceled. When a new name is entered, it builds the rename
     * request from the session's stored username and password and the account's UIN, then passes
     * it to sendRequest with a string resource.
     */
    private void changeDisplayName() {
        ChangeAccountNameDialog dialog = new ChangeAccountNameDialog();
        dialog.setCancelable(false);
        dialog.setAccount(account);
        dialog.setCallback(new ChangeAccountNameDialog.ChangeAccountNameCallback() {
            @Override
            public void onNameChanged(String name) {
                ChangeAccountDisplayNameRequest req = new ChangeAccountDisplayNameRequest();
                req.apptype = "IDComplete";
                req.username = SessionService.getInstance().username;
                req.password = SessionService.getInstance().password;
                req.uin = account.UIN;
                req.name = name;
                sendRequest(req, R.string.text_account_change_name);
            }
        });
        dialog.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
    }

    @Override
    protected void operationSucceeded() {
        super.operationSucceeded();

        Log.d(this.getClass().getName(), "Account Name successfully changed");
        Toast.makeText(mActivity, R.string.text_account_name_change_successful, Toast.LENGTH_SHORT).show();

        // update account session
        SessionService.getInstance().updateInfo();
    }

    @Override
    protected void operationCanceled() {
        super.operationCanceled();

        Log.d(this.getClass().getName(), "Operation successfully canceled");
        Toast.makeText(mActivity, R.string.text_operation_successfully_canceled, Toast.LENGTH_SHORT).show();
    }
}
