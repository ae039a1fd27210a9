/*
 * Home screen with two tab buttons that switch a child container between the accounts list and the
 * transaction history. The accountsActive flag remembers the chosen tab. Because the instance is
 * retained, the flag outlives view recreation, and onCreateView shows the same tab again. Each
 * switch, including a tap on the tab already shown, builds a new child fragment and replaces the
 * previous one, while the button colours mark the active tab.
 */
package com.bellato.idlok.ui;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.bellato.idlok.R;
import com.bellato.idlok.ui.components.BottomBar;

public class HomeFragment extends BaseFragment {

    private LinearLayout mAccountsButton;
    private LinearLayout mHistoryButton;
    private BottomBar mBottomBar;
    private View fragment;
    private static final String LAST_ACTIVE = "lastActivePage";
    /**
     * Starts on the accounts tab; it changes only when a tab button is tapped.
     */
    private Boolean accountsActive = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        fragment = inflater.inflate(R.layout.fragment_home, container, false);

        mAccountsButton = fragment.findViewById(R.id.home_accounts);
        mAccountsButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setAccountsActive();
                    }
                }
        );

        mHistoryButton = fragment.findViewById(R.id.home_history);
        mHistoryButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        setHistoryActive();
                    }
                }
        );

        mBottomBar = fragment.findViewById(R.id.home_bottom_bar);
        mBottomBar.setActiveHome();

        setHasOptionsMenu(true);
        setTitle(R.string.text_home);
        setRetainInstance(true);

        // The child fragment is built again on each view creation, since the tabs are tied to this
        // fragment's view.
        if(accountsActive)
            setAccountsActive();
        else
            setHistoryActive();

        return fragment;

    }

    /**
     * Sets the flag before swapping content, so a view rebuilt later reopens this tab.
     */
    private void setAccountsActive(){
        accountsActive = true;
        // Both buttons are recoloured on each switch, so exactly one shows the active colour.
        mAccountsButton.setBackgroundColor(getResources().getColor(R.color.color_home_button_active));
        mHistoryButton.setBackgroundColor(getResources().getColor(R.color.color_home_button_inactive));

        setAccountsFragment();
    }

    private void setHistoryActive(){
        accountsActive = false;
        mAccountsButton.setBackgroundColor(getResources().getColor(R.color.color_home_button_inactive));
        mHistoryButton.setBackgroundColor(getResources().getColor(R.color.color_home_button_active));

        setTransactionHistoryFragment();
    }

    private void setAccountsFragment(){
        AccountsFragment accountsFragment = new AccountsFragment();
        // The embedded list hides its own bottom bar because this screen already shows one, set to
        // the home entry.
        accountsFragment.setBottomBarVisible(false);

        setFragment(accountsFragment, "Accounts");
    }

    private void setTransactionHistoryFragment(){
        TransactionHistoryFragment historyFragment = new TransactionHistoryFragment();
        historyFragment.setBottomBarVisible(false);

        setFragment(historyFragment, "History");
    }

    /**
     * replace leaves only one fragment in home_container. The tag identifies which tab is shown. The
     * tabs are this fragment's children, so they go with its view.
     */
    private void setFragment(BaseFragment fragment, String tag) {
        // The child manager is used so the tab fragments belong to this fragment rather than to
        // the activity.
        FragmentManager f = getChildFragmentManager();
        FragmentTransaction ft = f.beginTransaction()
                .replace(R.id.home_container, fragment, tag);
        // The open transition plays on each tab switch, including the one made during view
        // creation.
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        ft.commit();
    }

}
