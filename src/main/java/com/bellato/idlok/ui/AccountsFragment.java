/*
 * Lists the user's accounts from SessionService. Tapping a row opens that account's options
 * screen, or the add-account screen. The list is rebuilt from the session on every resume and on
 * each local broadcast of updated account info while resumed. A bottom bar is shown unless
 * setBottomBarVisible(false) was called before the view was created.
 */
package com.bellato.idlok.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.ui.components.BottomBar;
import com.bellato.idlok.ui.components.ListsHeaderCell;
import com.bellato.library.model.objects.AccountObject;
import com.bellato.library.model.responses.AccountInfoResponse;

import java.util.ArrayList;

public class AccountsFragment extends BaseFragment {

    private View fragment;

    private LinearLayout mBottomBarLayout;
    private BottomBar mBottomBar;

    private ListsHeaderCell mHeaderCell;
    private ListView mListView;
    private AccountCell mListAdapter;

    /**
     * Read only in onCreateView, so it takes effect only if set before the view is built.
     */
    private boolean showBottomBar = true;

    private BroadcastReceiver mAccountUpdated;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAccountUpdated = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateOnResume();
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragment = inflater.inflate(R.layout.fragment_accounts, container, false);

        mHeaderCell = fragment.findViewById(R.id.accounts_list_header);
        mHeaderCell.setTitle(R.string.text_your_accounts);

        mListView = fragment.findViewById(R.id.accounts_list);
        // Without session info or accounts the list starts empty, so the view can be built before
        // the session has loaded.
        AccountInfoResponse response = SessionService.getInstance().info;
        if (response != null && response.Accounts != null)
            mListAdapter = new AccountCell(getActivity(), SessionService.getInstance().info.Accounts);
        else
            mListAdapter = new AccountCell(getActivity(), new ArrayList<AccountObject>());
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {
                // TYPE_ACCOUNT rows index straight into Accounts by pos. Account rows must therefore
                // come first, in the same order as that list. TYPE_ADD is the add-account row.
                switch (mListAdapter.getItemViewType(pos)) {
                    case AccountCell.TYPE_ACCOUNT:
                        // Reads the session's Accounts list at tap time, which is the same list
                        // the adapter was last built from.
                        AccountObject account = SessionService.getInstance().info.Accounts.get(pos);
                        openAccountView(account);
                        break;
                    case AccountCell.TYPE_ADD:
                        addAccountView();
                        break;
                    default:
                        break;
                }
            }
        });

        mBottomBarLayout = fragment.findViewById(R.id.account_bottom_bar_container);
        mBottomBar = fragment.findViewById(R.id.accounts_bottom_bar);
        if (showBottomBar) {
            mBottomBarLayout.setVisibility(View.VISIBLE);
            mBottomBar.setActiveAccounts();
        } else {
            mBottomBarLayout.setVisibility(View.GONE);
        }

        setHasOptionsMenu(true);
        setTitle(R.string.text_accounts);

        // Retained across configuration changes, so showBottomBar and the receiver survive
        // recreation. As a tab of Home it is not: Android 6 refuses to retain a nested fragment,
        // and Home builds a new tab with its view.
        setRetainInstance(getParentFragment() == null);

        // When the session's brivoData field is non-null, the add-account screen opens straight
        // away, and this happens on every view creation.
        if (SessionService.getInstance().brivoData != null) {
            addAccountView();
        }

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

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
     * Builds a new adapter over the session's current list instead of updating the old one. It is
     * skipped before the view exists, or when no accounts are loaded, which leaves the previous
     * rows in place.
     */
    private void updateOnResume() {
        if (mListView != null) {
            AccountInfoResponse response = SessionService.getInstance().info;
            if (response != null && response.Accounts != null) {
                // The field is replaced as well as the list's adapter, since the click listener
                // asks mListAdapter for row types.
                mListAdapter = new AccountCell(getActivity(), response.Accounts);
                mListView.setAdapter(mListAdapter);
            }
        }
    }

    private void addAccountView() {
        AddAccountFragment addAccountFragment = new AddAccountFragment();
        openNextFragment(addAccountFragment, "AddAccountFragment");
    }

    private void openAccountView(AccountObject account) {
        AccountFragment accountFragment = new AccountFragment();
        accountFragment.setAccount(account);
        openNextFragment(accountFragment, "AccountFragment");
    }

    /**
     * Only affects a view created after this call; a bar already laid out keeps its visibility.
     */
    public void setBottomBarVisible(boolean showBottomBar) {
        this.showBottomBar = showBottomBar;
    }
}
