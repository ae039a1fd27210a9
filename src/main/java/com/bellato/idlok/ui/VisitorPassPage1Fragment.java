/*
 * Lists the doors that one saved access account can open and lets the user pick some of them as
 * the first step of a visitor pass. onCreate picks a default account, and onCreateView wires the
 * door list, the account spinner and the Next button. refresh, run on every resume and on every
 * spinner selection, posts an EnumerateEntities request for mDoorAccount; its callback refills the
 * shared mDoors list and switches between the list and the no-access layout. Next copies the
 * account and doors into a VisitorPassRequest and opens page 2.
 */
package com.bellato.idlok.ui;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.model.data.VisitorDoorObject;
import com.bellato.idlok.model.requests.dooraccess.EnumerateEntities;
import com.bellato.idlok.model.requests.visitorpasses.VisitorPassRequest;
import com.bellato.idlok.model.responses.dooraccess.EnumerateEntitiesResponse;
import com.bellato.idlok.ui.components.SecondToolbar;
import com.bellato.idlok.util.SettingsHelper;
import com.bellato.idlok.util.Util;
import com.bellato.library.IDComplete;
import com.bellato.library.model.objects.AccountObject;
import com.bellato.library.util.HttpRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class VisitorPassPage1Fragment extends BaseFragment {

	/**
	 * Shared by the list adapter and the outgoing request; only the response handler refills it,
	 * and each door keeps its own selected flag.
	 */
	private ArrayList<VisitorDoorObject> mDoors = new ArrayList<VisitorDoorObject>();
	private DoorSelectableCell          mListAdapter;
	private AccountSpinnerCell          mAccountListAdapter;
	/**
	 * Account whose doors are listed; it stays null when no access accounts are saved, and then
	 * refresh and Next do nothing.
	 */
	private AccountObject				mDoorAccount;
    private Spinner mSpinner;
    private LinearLayout mNextButton;
	private LinearLayout mListLayout;
	private LinearLayout mNoAccessLayout;
	private LinearLayout mContactAdminButton;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The first saved account is the default; an empty list leaves mDoorAccount null.
		ArrayList<AccountObject> accounts = SettingsHelper.readAccessAccountsList (mContext);
		if (accounts.size() > 0) {
			mDoorAccount = accounts.get(0);
		}
	}

	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragment = inflater.inflate(R.layout.fragment_visitor_pass_page_1, container, false);

		SecondToolbar secondToolbar = fragment.findViewById(R.id.visitor_pass_page_1_toolbar);
		secondToolbar.setTitle(R.string.text_select_doors);

		mListLayout = fragment.findViewById(R.id.visitor_pass_page_1_list_layout);
		ListView mListView = fragment.findViewById(R.id.visitor_pass_page_1_list);
		mNextButton = fragment.findViewById(R.id.visitor_pass_page_1_next_button);
		mNoAccessLayout = fragment.findViewById(R.id.visitor_pass_page_1_no_access_layout);
		mContactAdminButton = fragment.findViewById(R.id.visitor_pass_page_1_contact_administrator_button);
		LinearLayout mBottomLayout = fragment.findViewById(R.id.visitor_pass_page_1_bottom_bar_container);
		// The bottom bar with Next is shown only while the session service reports it has started.
		mBottomLayout.setVisibility(SessionService.getInstance().isStarted() ? View.VISIBLE : View.GONE);

		// The adapter gets mDoors itself, so clearing and refilling that list and then calling
		// notifyDataSetChanged updates the screen without a new adapter.
		mListAdapter = new DoorSelectableCell(getActivity(), mDoors);
		mListView.setAdapter(mListAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> a, View v, int position, long id) {
				VisitorDoorObject door = mListAdapter.getItem(position);
				if (door != null) {
					// A tap toggles the door: selected becomes unselected and the other way round.
					door.selected = !door.selected;
					mListAdapter.notifyDataSetChanged();

					// Next button is shown only while at least one door is selected
					boolean any = false;
					for (VisitorDoorObject doorInside : mDoors) {
						if (doorInside.selected) {
							any = true;
							break;
						}
					}
					mNextButton.setVisibility(any ? View.VISIBLE : View.GONE);
					// The account spinner is hidden while any door is selected, so the account
					// cannot change under a selection; a change would call refresh and replace
					// mDoors.
					mSpinner.setVisibility(any ? View.GONE : View.VISIBLE);
				}
			}
		});

		mSpinner = fragment.findViewById(R.id.visitor_pass_page_1_accounts_list);
		mAccountListAdapter = new AccountSpinnerCell(getActivity(),SettingsHelper.readAccessAccountsList (mContext));
		mSpinner.setAdapter(mAccountListAdapter);
		mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				VisitorPassPage1Fragment.this.hideKeyboard();
				// A new account reloads the list, which replaces mDoors and drops any earlier
				// selection.
				mDoorAccount = mAccountListAdapter.getAccount(position);
				refresh();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				VisitorPassPage1Fragment.this.hideKeyboard();
			}
		});

		mNextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mDoorAccount != null) {
					VisitorPassRequest request = new VisitorPassRequest();
					request.account = mDoorAccount;
					// The whole list goes into the request, unselected doors included, and each
					// door carries its own selected flag.
					request.doors.addAll(mDoors);
					showPage2(request);
				}
			}
		});

		mContactAdminButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

        setHasOptionsMenu(true);
		setTitle(R.string.text_visitor_pass);
        // With the instance retained across configuration changes, mDoors and mDoorAccount outlive
        // a rebuilt view.
        setRetainInstance(true);

		return fragment;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is fetched again on each resume, for example when the user comes back from page
		// 2.
		refresh();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private void showPage2(VisitorPassRequest request) {
		VisitorPassPage2Fragment fragmentPage2 = new VisitorPassPage2Fragment();
		fragmentPage2.setRequest(request);
		openNextFragment(fragmentPage2, "VisitorPassPage2Fragment");
	}

	private void refresh() {
		// With no account there is nothing to ask for, so the current list stays as it is.
		if (mDoorAccount != null) {
			EnumerateEntities request = new EnumerateEntities();
			request.accountUIN = mDoorAccount.UIN;
			sendDoorsListRequest(request);
		}
	}

	/**
	 * mDoorAccount must be non-null here, because the target URL is its DoorURL followed by the
	 * request's own path.
	 */
	private void sendDoorsListRequest(EnumerateEntities request) {
		VisitorPassPage1Fragment.this.hideKeyboard();
		Util.sendBroadcastString(mContext, "com.bellato.idcomplete.start.progress.animation");
		IDComplete.getInstance().getNetworkingService().postRequest(
				mDoorAccount.DoorURL + request.getURL(), request.getJSON(),
				new HttpRequest.HttpCallback() {
					@Override
					public void backgroundTask(int responseCode, String responseData, String errorMessage) {
					}

					@Override
					public void postExecuteTask(int responseCode, String responseData, String errorMessage) {
						// The stop broadcast comes before any branch, so the progress animation
						// started above ends on success, parse failure and HTTP error alike.
						Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
						if (responseCode == HttpURLConnection.HTTP_OK) {
							// The list is emptied before parsing, so a response that fails to
							// parse leaves no stale doors in mDoors.
							mDoors.clear();
							try {
								EnumerateEntitiesResponse response = new EnumerateEntitiesResponse(responseData);
								mDoors.addAll(response.Doors);
								mListAdapter.notifyDataSetChanged();
								// Zero doors in an OK response hides the list and shows the
								// no-access layout; three doors do the reverse.
								mListLayout.setVisibility(mDoors.size() == 0 ? View.INVISIBLE : View.VISIBLE);
								mNoAccessLayout.setVisibility(mDoors.size() == 0 ? View.VISIBLE : View.INVISIBLE);
							} catch (Exception ex) {
								mListLayout.setVisibility(View.INVISIBLE);
								mNoAccessLayout.setVisibility(View.VISIBLE);
							}
						} else {
							// On any status other than 200 (a 500, for example), mDoors is left as
							// it was and only the layouts switch to no-access.
							mListLayout.setVisibility(View.INVISIBLE);
							mNoAccessLayout.setVisibility(View.VISIBLE);
						}
					}
				}
		);
	}
}
