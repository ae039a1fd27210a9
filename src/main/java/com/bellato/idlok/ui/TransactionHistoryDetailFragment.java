/*
 * Shows one transaction history record and lets the user retry a pending one. onCreateView binds
 * the views, restores the record from saved state when present and calls updateHistoryDetail,
 * which picks a layout from the record's Custom mode and colours the amount by Status. The retry
 * button sends a notification request; when it succeeds, the reply's Data and Key open
 * OnMessageActivity and set a flag. The next onResume then fetches that single transaction again,
 * copies its new Status and Result into the shown record and redraws. A separate door status
 * request fills the door status labels when the server reports a non-empty last status.
 */
package com.bellato.idlok.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bellato.idlok.OnMessageActivity;
import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.model.requests.dooraccess.GetDoorTransactionStatusRequest;
import com.bellato.idlok.model.responses.dooraccess.GetDoorTransactionStatusResponse;
import com.bellato.idlok.ui.components.BottomBar;
import com.bellato.idlok.ui.components.SecondToolbar;
import com.bellato.idlok.util.Util;
import com.bellato.library.IDComplete;
import com.bellato.library.model.objects.TransactionHistoryObject;
import com.bellato.library.model.requests.BaseRequest;
import com.bellato.library.model.requests.GetTransactionHistoryRequest;
import com.bellato.library.model.requests.GetTransactionNotification;
import com.bellato.library.model.responses.BaseResponse;
import com.bellato.library.util.HttpRequest;
import com.bellato.library.util.KeyValueObject;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

public class TransactionHistoryDetailFragment extends BaseFragment {
	/**
	 * Bundle key under which the shown record is saved and restored as a Parcelable.
	 */
	private static final String SAVE_HISTORY = "history";

	// Views
	SecondToolbar secondToolbar;
	TextView customLabel;
	TextView merchantLabel;
	TextView amountDescLabel;
	TextView amountLabel;
	TextView dateLabel;
	TextView statusTitleLabel;
	TextView statusLabel;
	Button retryButton;

	TextView doorStatusDesc;
	TextView doorStatus;

	// Fragment
	private View fragment;

	// Models
	private TransactionHistoryObject history;
	/**
	 * Set through setBottomBarVisible before the view is created; onCreateView reads it once.
	 */
	private boolean showBottomBar = true;
	/**
	 * Set after OnMessageActivity is launched so the next onResume reloads this transaction.
	 * onResume clears it before sending, so each launch triggers one reload.
	 */
	private boolean refreshAfterOnMessageActivity = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate layout
		fragment = inflater.inflate(R.layout.fragment_transaction_history_detail, container, false);

		// Views
		secondToolbar = fragment.findViewById(R.id.transaction_history_details_toolbar);
		customLabel = fragment.findViewById(R.id.transaction_history_details_custom);
		merchantLabel = fragment.findViewById(R.id.transaction_history_details_merchant);
		amountDescLabel = fragment.findViewById(R.id.transaction_history_details_amount_desc);
		amountLabel = fragment.findViewById(R.id.transaction_history_details_amount);
		dateLabel = fragment.findViewById(R.id.transaction_history_details_date);
		statusTitleLabel = fragment.findViewById(R.id.transaction_history_details_status_title);
		statusLabel = fragment.findViewById(R.id.transaction_history_details_status);
		retryButton = fragment.findViewById(R.id.transaction_history_details_retry_button);
		doorStatusDesc = fragment.findViewById(R.id.transaction_history_details_door_status_desc);
		doorStatus = fragment.findViewById(R.id.transaction_history_details_door_status);

		// Saved
		if (savedInstanceState != null) {
			// A saved record replaces the one given by setHistory. One of the two must be present,
			// because updateHistoryDetail reads history without a null check.
			history = savedInstanceState.getParcelable(SAVE_HISTORY);
		}

		// Listeners
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getNotification(history);
			}
		});

		LinearLayout bottomBarLayout = fragment.findViewById(R.id.transaction_history_details_bottom_bar_container);
		BottomBar bar = fragment.findViewById(R.id.transaction_history_bottom_bar);
		// Only the container is hidden; the bar itself is found but not configured here.
		bottomBarLayout.setVisibility(showBottomBar ? View.VISIBLE : View.GONE);

		// Setup parent fragment
		setHasOptionsMenu(true);
		setTitle(R.string.text_authorization_history);
		// Retaining the instance keeps history and the refresh flag across configuration changes.
		setRetainInstance(true);

		// Update history detail labels
		updateHistoryDetail();

		return fragment;
	}

	private void updateHistoryDetail() {
		// Account name
		if (history.Account != null) {
			secondToolbar.setTitle(history.Account.Name);
			secondToolbar.setVisibility(View.VISIBLE);
		}

		// Merchant/Amount
		if (history.Custom == 0) { // Default display
			// Merchant
			if (history.Merchant != null) {
				merchantLabel.setText(history.Merchant);
				merchantLabel.setVisibility(View.VISIBLE);

			}
			// Custom data
			else if (history.CustomData != null && history.CustomData.size() > 0) {
				// Joins every custom value except the one named Description (compared ignoring
				// case), one value per line. For example, entries Door=Main, Description=x, Zone=B
				// show Main and B on two lines.
				StringBuilder string = new StringBuilder();
				for (KeyValueObject object : history.CustomData) {
					if (!object.name().equalsIgnoreCase("Description")) {
						// A newline goes only between values, so the text has no leading or
						// trailing break.
						if (string.length() > 0) {
							string.append("\n");
						}

						string.append(object.value());
					}
				}

				merchantLabel.setText(string);
				merchantLabel.setVisibility(View.VISIBLE);
			} else {
				merchantLabel.setVisibility(View.GONE);
			}
            // Text is set only for a non-null Amount; the next lines hide both the amount and its
            // caption otherwise.
            if (history.Amount != null) {
                amountLabel.setText(Util.formatCurrency(history.Amount, history.Currency));
            }
            amountLabel.setVisibility(history.Amount != null ? View.VISIBLE : View.GONE);
			amountDescLabel.setVisibility(history.Amount != null ? View.VISIBLE : View.GONE);
		}
		// Custom display
		else if (history.Custom == 3) {
			// Mode 3 puts Custom1 and Merchant on one line separated by a space; String.format
			// prints a null part as the word null.
			merchantLabel.setText(String.format("%s %s", history.Custom1, history.Merchant));
			merchantLabel.setVisibility(View.VISIBLE);

            if (history.Amount != null) {
                amountLabel.setText(Util.formatCurrency(history.Amount, history.Currency));
            }
			amountLabel.setVisibility(history.Amount != null ? View.VISIBLE : View.GONE);
			amountDescLabel.setVisibility(history.Amount != null ? View.VISIBLE : View.GONE);
		}
		// Custom display
		else {
			// Any mode other than 0 and 3 shows Custom1 in its own label with Merchant below it.
			// The amount labels are not touched in this branch.
			customLabel.setText(history.Custom1);
			customLabel.setVisibility(View.VISIBLE);

			merchantLabel.setText(history.Merchant);
			merchantLabel.setVisibility(View.VISIBLE);
		}

		// Transaction time
		dateLabel.setText(Util.formatShortWithTime(history.Time));


		// Notification
		if (history.IsNotification) {
			// Notification records hide retry and leave the status labels as the layout defines
			// them.
			retryButton.setVisibility(View.GONE);
		}
		// Status
		else {
			statusTitleLabel.setVisibility(View.VISIBLE);
			statusLabel.setVisibility(View.VISIBLE);
			statusLabel.setText(history.Result);

			// Status picks the amount colour and whether retry shows; only 0 (pending) offers
			// retry. Values outside 0 to 3 change neither.
			switch (history.Status) {
				case 0: // Pending
					amountLabel.setTextColor(Util.getColor(mContext, R.color.colorCorporatePending));
					retryButton.setVisibility(View.VISIBLE);
					break;
				case 1: // Done
					amountLabel.setTextColor(Util.getColor(mContext, R.color.colorCorporateDone));
					retryButton.setVisibility(View.GONE);
					break;
				case 2: // Canceled
					amountLabel.setTextColor(Util.getColor(mContext, R.color.colorCorporateCancel));
					retryButton.setVisibility(View.GONE);
					break;
				case 3: // Timed out
					amountLabel.setTextColor(Util.getColor(mContext, R.color.colorCorporateTimeOut));
					retryButton.setVisibility(View.GONE);
					break;
			}
        }
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Saves the record so onCreateView can restore it when the fragment is rebuilt.
		outState.putParcelable(SAVE_HISTORY, history);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (refreshAfterOnMessageActivity) {
			refreshAfterOnMessageActivity = false;
			// Asks for one record (start 0, size 1) with transactionId set to this record's Id.
			// The success callback reads only the first returned element.
			GetTransactionHistoryRequest request = new GetTransactionHistoryRequest();
			request.apptype = "IDComplete";
			request.username = SessionService.getInstance().username;
			request.password = SessionService.getInstance().password;
			request.transactionId = history.Id;
			request.start = 0;
			request.size = 1;
			sendHistoryRequest(request);
		}
	}

	public void setBottomBarVisible(boolean visible) {
		showBottomBar = visible;
	}

	public void setHistory(TransactionHistoryObject history) {
		this.history = history;
	}

	private void getNotification(TransactionHistoryObject history) {
		GetTransactionNotification request = new GetTransactionNotification();
		request.apptype = "IDComplete";
		request.username = SessionService.getInstance().username;
		request.password = SessionService.getInstance().password;
		// Uses the Id of the record passed in, which the click listener takes from the field at
		// click time.
		request.id = history.Id;
		sendRequest(request, R.string.text_retrieving_transaction_notification);
	}

	@Override
	protected void operationSucceeded(BaseRequest request, BaseResponse response) {
		super.operationSucceeded(request, response);

		// Open the message activity with the notification data
		try {
			// Expects a top-level Data object holding Data and Key strings. getString throws if
			// either is missing; the catch below then skips both the launch and the refresh flag.
			// A missing Data object also skips both, without an exception.
			JSONObject data = new JSONObject(response.json).optJSONObject("Data");
			if (data != null) {
				String dataString = data.getString("Data");
				String keyString = data.getString("Key");
				Intent intent = new Intent(mContext, OnMessageActivity.class);
				intent.putExtra("com.ipsidy.idlok.fcm.message.data", dataString);
				intent.putExtra("com.ipsidy.idlok.fcm.message.key", keyString);
				intent.putExtra("com.ipsidy.idlok.fcm.message.version", "5.1.0");
				startActivity(intent);

				// Set only after startActivity, so the reload in onResume happens when this screen
				// comes back from the message screen.
				refreshAfterOnMessageActivity = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void operationCanceled() {
		// Retry stays hidden until updateHistoryDetail runs again with a pending status.
		super.operationCanceled();

		// Turn retry button to not visible
		retryButton.setVisibility(View.GONE);
	}

	private void sendHistoryRequest(GetTransactionHistoryRequest request) {
		hideKeyboard();

		// Progress start and stop are broadcast as plain strings; each callback path below sends
		// the stop.
		Util.sendBroadcastString(mContext, "com.bellato.idcomplete.start.progress.animation");
		IDComplete.getInstance().sendGetTransactions(request, new IDComplete.OnGetTransactionsResponseListener() {
			@Override
			public void onSuccess(ArrayList<TransactionHistoryObject> response) {
				Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
				// Status and its text are copied from the fetched record; the shown object keeps its
				// other fields. An empty response leaves the view unchanged.
				if (response.size() > 0) {
					TransactionHistoryObject newHistory = response.get(0);
					history.Status = newHistory.Status;
					history.Result = newHistory.Result;
					updateHistoryDetail();
				}
			}

			@Override
			public void onFailure(int error, String errorMessage) {
				Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
				// Failure leaves the shown record and the retry state unchanged and reports the
				// server's message.
				showMessageDialog(R.string.text_transaction_history_retrieval_failed, errorMessage);
			}
		});
	}

	/**
	 * Posts the door status request and logs both request and reply. The labels are shown only for
	 * an HTTP 200 reply that parses, reports success and carries a non-empty LastStatus. Any
	 * parsing exception is swallowed, leaving the labels as they were.
	 */
	private void sendDoorsStatusRequest(GetDoorTransactionStatusRequest request) {
		Log.d(getClass().getName(), "GetTransactionStatus Request: " + request.getJSON());
		IDComplete.getInstance().getNetworkingService().postRequest(
				request.getURL(), 
				request.getJSON(), 
                new HttpRequest.HttpCallback() {
					@Override
					public void backgroundTask(int responseCode, String responseData, String errorMessage) {
					}

					@Override
					public void postExecuteTask(int responseCode, String responseData, String errorMessage) {
						if (responseCode == HttpURLConnection.HTTP_OK) {
							Log.d(getClass().getName(), "GetTransactionStatus Response: " + responseData);
							try {
								GetDoorTransactionStatusResponse response = new GetDoorTransactionStatusResponse(responseData);
								if (response.isSuccess() && response.LastStatus != null && response.LastStatus.length() > 0) {
									doorStatusDesc.setVisibility(View.VISIBLE);
									doorStatus.setText(response.LastStatus);
									doorStatus.setVisibility(View.VISIBLE);
								}
							} catch (Exception e) {
							}
						}
					}
                });
	}
}
