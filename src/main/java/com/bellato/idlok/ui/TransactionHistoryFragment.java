/*
 * Lists transaction history page by page, for one account when one is set and otherwise for the
 * session's accounts. onCreateView wires the list and sends the first page request; after that,
 * the scroll listener asks for the next page whenever the last row is visible. sendHistoryRequest
 * allows only one request at a time. It attaches an account to each returned row, appends the rows
 * to the transactions list and stops paging once a page comes back short. Tapping a row opens
 * TransactionHistoryDetailFragment on the same object, and a local broadcast about account info
 * makes the list redraw.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.ui.components.BottomBar;
import com.bellato.idlok.ui.components.ListsHeaderCell;
import com.bellato.idlok.ui.components.SecondToolbar;
import com.bellato.idlok.util.Util;
import com.bellato.library.IDComplete;
import com.bellato.library.model.objects.AccountObject;
import com.bellato.library.model.objects.TransactionHistoryObject;
import com.bellato.library.model.requests.GetTransactionHistoryRequest;

import java.util.ArrayList;

public class TransactionHistoryFragment extends BaseFragment {
	/**
	 * Bundle keys for the paging flags kept across recreation.
	 */
	private static final String STOP_DOWNLOAD = "stopDownload";
	private static final String FIRST_REQUEST = "firstRequest";

	/**
	 * Page size: each request asks for 15 rows starting at the current list size, and a reply with
	 * fewer than 15 ends paging.
	 */
	private static final long kHistoryDownloadPage = 15;
	private AccountObject account = null;
	private Boolean stopDownload = false;
	/**
	 * Guards against overlapping requests, since onScroll fires repeatedly while the last row
	 * stays visible.
	 */
	private Boolean downloading = false;
	/**
	 * True until the first request is sent; onCreateView starts loading only while it is true.
	 */
	private Boolean firstRequest = true;
	private View fragment;
	private SecondToolbar mSecondToolbar;
	private ListsHeaderCell mHeaderCell;
	private BottomBar mBottomBar;
	private TextView mNoRecordsLabel;
	private ListView mListView;
	private TransactionHistoryCell mListAdapter;
	private ArrayList<TransactionHistoryObject> transactions;
	private LinearLayout mBottomBarLayout;
	private BroadcastReceiver mAccountUpdated;
	private boolean showBottomBar = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		transactions = new ArrayList<>();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate layout
		fragment = inflater.inflate(R.layout.fragment_transaction_history, container, false);

		// Views
		mSecondToolbar = fragment.findViewById(R.id.transaction_history_toolbar);
		mHeaderCell = fragment.findViewById(R.id.transaction_history_list_header);
		mHeaderCell.setTitle(R.string.text_your_history);
		mNoRecordsLabel = fragment.findViewById(R.id.transaction_history_no_records);
		mListView = fragment.findViewById(R.id.transaction_history_list);

		// Adapter
		mListAdapter = new TransactionHistoryCell(getActivity(), transactions);
		mListView.setAdapter(mListAdapter);

		// Item click listener
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				TransactionHistoryObject history = mListAdapter.getItem(position);
				openHistoryDetails(history);
			}
		});

		// Scroll listener
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// True when the last row is on screen. With an empty list, getLastVisiblePosition
				// is -1, so both sides are 0 and this also asks for data; the downloading flag
				// keeps it from doubling the initial request.
				if (totalItemCount == (view.getLastVisiblePosition() + 1)) {
					if (!stopDownload) {
						sendHistoryRequest(createHistoryRequest());
					}
				}
			}
		});

		// Bottom bar
		mBottomBarLayout = fragment.findViewById(R.id.transaction_history_bottom_bar_container);
		mBottomBar = fragment.findViewById(R.id.transaction_history_bottom_bar);
		if (showBottomBar) {
			mBottomBarLayout.setVisibility(View.VISIBLE);
		} else {
			mBottomBarLayout.setVisibility(View.GONE);
		}

		// Toolbars
		if (account != null) {
			mSecondToolbar.setTitle(account.Name);
			mSecondToolbar.setVisibility(View.VISIBLE);
		} else {
			// With no account set, the bottom bar marks history as the active tab.
			mBottomBar.setActiveHistory();
		}

		// Account updated
		mAccountUpdated = new BroadcastReceiver() {
			// Only redraws the existing rows; no data is reloaded.
			@Override
			public void onReceive(Context context, Intent intent) {
				// Refresh the list
				mListAdapter.notifyDataSetChanged();
			}
		};

		// Setup parent fragment
		setHasOptionsMenu(true);
		setTitle(R.string.text_history);
		// The retained instance keeps the loaded list and the paging flags across configuration
		// changes, so pages are not fetched again. As a tab of Home it is not: Android 6 refuses
		// to retain a nested fragment, and Home builds a new tab with its view.
		setRetainInstance(getParentFragment() == null);

		// Saved
		if (savedInstanceState != null) {
			// A restored firstRequest of false means the rebuilt view does not start a request
			// here; more rows then come only from the scroll listener.
			stopDownload = savedInstanceState.getBoolean(STOP_DOWNLOAD);
			firstRequest = savedInstanceState.getBoolean(FIRST_REQUEST);
		}

		// Download next set of transactions
		if (firstRequest && !stopDownload) {
			sendHistoryRequest(createHistoryRequest());
		}

		return fragment;
	}

	@Override
	public void onResume() {
		// The receiver is registered only while resumed and removed in onPause. The redraw also
		// shows changes made to shared row objects, such as the status the detail screen copies
		// in.
		super.onResume();

		// Register account updated receiver
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mAccountUpdated, new IntentFilter("com.bellato.idcomplete.account.info.updated"));

		// Refresh the list
		mListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Unregister account updated receiver
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAccountUpdated);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		savedInstanceState.putBoolean(STOP_DOWNLOAD, stopDownload);
		savedInstanceState.putBoolean(FIRST_REQUEST, firstRequest);
	}

	/**
	 * Replaces the list reference with the account's Transactions list. From then on, account
	 * limits requests to its UIN and is attached to every fetched row.
	 */
	public void setAccount(AccountObject account) {
		// Set New Account
		this.account = account;

		// Set transactions
		transactions = account.Transactions;
	}

	public void setBottomBarVisible(boolean visible) {
		showBottomBar = visible;
	}

	// Request
	private GetTransactionHistoryRequest createHistoryRequest() {
		GetTransactionHistoryRequest request = new GetTransactionHistoryRequest();
		request.apptype = "IDComplete";
		request.username = SessionService.getInstance().username;
		request.password = SessionService.getInstance().password;
		request.accountUIN = account != null ? account.UIN : null;
		// The offset is the number of rows already held; for example, after two full pages start
		// is 30.
		request.start = transactions.size();
		request.size = kHistoryDownloadPage;

		return request;
	}

	private void sendHistoryRequest(GetTransactionHistoryRequest request) {
		if (!downloading) {
			downloading = true;
			// Cleared on send, not on success, so a failed first request is not repeated by
			// onCreateView; further tries come from scrolling.
			firstRequest = false;
			hideKeyboard();

			Util.sendBroadcastString(mContext, "com.bellato.idcomplete.start.progress.animation");
			IDComplete.getInstance().sendGetTransactions(request, new IDComplete.OnGetTransactionsResponseListener() {
				@Override
				public void onSuccess(ArrayList<TransactionHistoryObject> response) {
					downloading = false;
					Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
					// Rows from an account-scoped list get that account; otherwise each row is
					// looked up by its AccountUIN.
					for (TransactionHistoryObject object : response) {
						if (account != null) {
							object.Account = account;
						} else {
							object.Account = SessionService.getInstance().getAccountByUIN(object.AccountUIN);
						}
					}
					// For example, a reply of 15 rows keeps paging on and a reply of 7 stops it. A
					// full final page costs one more request, which returns 0 rows.
					stopDownload = response.size() < kHistoryDownloadPage;
					// A request that began at offset 0 replaces the list instead of appending to
					// it.
					if (request.start == 0) {
						transactions.clear();
					}
					transactions.addAll(response);
					mListAdapter.notifyDataSetChanged();

					// Show/hide label/list
					if (transactions.size() == 0 && stopDownload) {
						// The empty label shows only when paging has ended with no rows; INVISIBLE
						// keeps the list's layout space.
						mNoRecordsLabel.setVisibility(View.VISIBLE);
						mListView.setVisibility(View.INVISIBLE);
					} else {
						mNoRecordsLabel.setVisibility(View.INVISIBLE);
						mListView.setVisibility(View.VISIBLE);
					}
				}

				@Override
				public void onFailure(int error, String errorMessage) {
					// Failure clears only downloading, so the next scroll to the end retries the
					// same offset.
					downloading = false;
					Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
					showMessageDialog(R.string.text_transaction_history_retrieval_failed, errorMessage);
				}
			});
		}
	}

	// Open authorization detail
	private void openHistoryDetails(TransactionHistoryObject history) {
		TransactionHistoryDetailFragment fragment = new TransactionHistoryDetailFragment();
		// Passes the list's own object, so the Status and Result the detail screen refreshes also
		// show here after the redraw in onResume.
		fragment.setHistory(history);
		fragment.setBottomBarVisible(showBottomBar);

		openNextFragment(fragment, "TransactionHistoryDetailFragment");
	}
}
