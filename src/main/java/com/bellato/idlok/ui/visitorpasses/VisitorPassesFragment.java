/*
 * Shows a paged list of visitor passes for one door account: either the passes it granted or the
 * passes it received, depending on the mode. The caller sets the account and mode before the view
 * is built. After a restore, onCreate finds the account again by matching the saved UIN against
 * the accounts read through SettingsHelper. Each request asks for one page starting at the current
 * list size. Resuming reloads from offset 0, and scrolling to the last row fetches the next page
 * until a short page sets stopDownload. The downloading flag allows only one request at a time.
 * The callback merges results into the shared list and switches between the list and the empty
 * label.
 */
package com.bellato.idlok.ui.visitorpasses;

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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.model.data.VisitorPassObject;
import com.bellato.idlok.model.requests.visitorpasses.GetGranteePassesRequest;
import com.bellato.idlok.model.requests.visitorpasses.GetGrantorPassesRequest;
import com.bellato.idlok.model.requests.visitorpasses.PassesRequest;
import com.bellato.idlok.model.responses.visitorpasses.GetPassesResponse;
import com.bellato.idlok.ui.BaseFragment;
import com.bellato.idlok.ui.components.BottomBar;
import com.bellato.idlok.ui.components.ListsHeaderCell;
import com.bellato.idlok.ui.components.SecondToolbar;
import com.bellato.idlok.util.SettingsHelper;
import com.bellato.idlok.util.Util;
import com.bellato.library.IDComplete;
import com.bellato.library.model.objects.AccountObject;
import com.bellato.library.util.HttpRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class VisitorPassesFragment extends BaseFragment {

	private ListView mListView;
	private VisitorPassCell mListAdapter;
	/**
	 * Backing list shared with the adapter, so it is changed in place and never replaced.
	 */
	private ArrayList<VisitorPassObject> mVisitorPasses;
	private TextView mNoRecordsLabel;
	/**
	 * True from the moment a request is posted until its callback finishes, on every response
	 * path; sendPassesRequest drops new requests while it is set.
	 */
	private Boolean downloading;
	private Boolean firstRequest;
	/**
	 * Becomes true once a page returns fewer than kHistoryDownloadPage passes; only scroll paging
	 * checks it, refresh ignores it.
	 */
	private Boolean stopDownload;
	private boolean isGrantorMode;
	private AccountObject mAccount;
	private BroadcastReceiver mAccountUpdated;
	
	private static final String FIRST_REQUEST = "firstRequest";
	private static final String STOP_DOWNLOAD = "stopDownload";
	private static final String ACCOUNT_UIN = "accountUIN";
	private static final String GRANTOR_MODE = "grantorMode";
	/**
	 * Page size for every request; a response shorter than this marks the last page.
	 */
	private static final long kHistoryDownloadPage = 15;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    
	    mVisitorPasses = new ArrayList <VisitorPassObject>();
	    stopDownload = false;
	    downloading = false;
	    firstRequest = true;

	    // Restored by the system: the account comes back from the stored door accounts
	    if (savedInstanceState != null) {
	    	isGrantorMode = savedInstanceState.getBoolean(GRANTOR_MODE);
	    	// Keeps the last account whose UIN equals the saved one; if none matches, mAccount is
	    	// not assigned here.
	    	for (AccountObject anAccount : SettingsHelper.readAccessAccountsList(getActivity())) {
	    		if (anAccount.UIN.equals(savedInstanceState.getString(ACCOUNT_UIN))) {
	    			mAccount = anAccount;
	    		}
	    	}
	    }
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// Create the view
		View rootView = inflater.inflate(R.layout.fragment_visitor_passes, container, false);
		
		// Setup toolbar
        SecondToolbar aToolbar = rootView.findViewById(R.id.visitor_passes_toolbar);
    	// mAccount must already be set, by setAccount or by the restore in onCreate, because its
    	// Name is read here.
    	aToolbar.setTitle(mAccount.Name);

        ListsHeaderCell aHeader = rootView.findViewById(R.id.visitor_passes_list_header);
        aHeader.setTitle(R.string.text_your_passes);
        
        mNoRecordsLabel = rootView.findViewById(R.id.visitor_passes_no_records);
		
		// Setup list
		mListView = rootView.findViewById(R.id.visitor_passes_list);
	    // The adapter wraps the same mVisitorPasses instance, so the callback's clear/addAll
	    // followed by notifyDataSetChanged updates the rows without a new adapter.
	    mListAdapter = new VisitorPassCell(getActivity(), mVisitorPasses, isGrantorMode);
		mListView.setAdapter(mListAdapter);
	    
	    mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	@Override
	    	public void onItemClick(final AdapterView<?> theParent, final View theView, final int thePosition, final long theID) {

	    		VisitorPassObject aVisitorPass = mListAdapter.getItem(thePosition);
	    		VisitorPassesFragment.this.openVisitorPassDetails(aVisitorPass);
	    	}
	    });

	    mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
		    public void onScrollStateChanged(final AbsListView view, int i) {}
		    public void onScroll(final AbsListView view, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {

		    	// True when the last visible row is the final item, e.g. 15 items with last
		    	// visible index 14 gives 15 == 15, and the next request starts at 15. onScroll
		    	// fires repeatedly; the downloading check in sendPassesRequest drops the
		    	// duplicates.
		    	if (totalItemCount == view.getLastVisiblePosition() + 1 && !VisitorPassesFragment.this.stopDownload) {
		    		PassesRequest aRequest = VisitorPassesFragment.this.isGrantorMode ? VisitorPassesFragment.this.createGrantorPassesRequest() : VisitorPassesFragment.this.createGranteePassesRequest();
		    		VisitorPassesFragment.this.sendPassesRequest(aRequest);
		    	}
		    }
		});

	    // Bottom bar is only shown while a session is started
	    LinearLayout aBottomBarLayout = rootView.findViewById(R.id.visitor_passes_bottom_bar_container);
	    BottomBar aBottomToolbar = rootView.findViewById(R.id.visitor_passes_bottom_bar);
		// Chosen once, when the view is created, from the current session state.
		aBottomBarLayout.setVisibility(SessionService.getInstance().isStarted() ? View.VISIBLE : View.GONE);

        // Register account info update notification
        mAccountUpdated = new BroadcastReceiver() {

			@Override
			public void onReceive(final Context context, final Intent intent) {
				
				// Only redraws the rows from data already held; it does not fetch again.
				mListAdapter.notifyDataSetChanged();
			}
        };
	    
		// Fragment will provide its own menu
	    setHasOptionsMenu(true);
	    
	    setTitle(isGrantorMode ? R.string.text_granted_passes : R.string.text_received_passes);

        // Make sure we're not recreated when orientation is changed
        setRetainInstance(true);

        if (savedInstanceState != null) {

        	stopDownload = savedInstanceState.getBoolean(STOP_DOWNLOAD);
        	firstRequest = savedInstanceState.getBoolean(FIRST_REQUEST);
        }
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Listen for notification that account info changed
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
			mAccountUpdated, new IntentFilter("com.bellato.idcomplete.account.info.updated")
		);
		
		// In case data got updated while in background
		refresh();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	
		// Unregister broadcast receiver
		LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAccountUpdated);
	}
	
	@Override
	public void onSaveInstanceState(final Bundle savedInstanceState) {
		
		super.onSaveInstanceState(savedInstanceState);
		savedInstanceState.putBoolean(STOP_DOWNLOAD, stopDownload);
		savedInstanceState.putBoolean(FIRST_REQUEST, firstRequest);
		// The UIN is what onCreate uses to look the account up again.
		savedInstanceState.putString(ACCOUNT_UIN, mAccount.UIN);
		savedInstanceState.putBoolean(GRANTOR_MODE, isGrantorMode);
	}
	
	public void setAccount(final AccountObject anAccount) {
		
		mAccount = anAccount;
	}
	
	public void setGrantorMode() {
		
		// If grantor mode isn't set then receiver mode will be used
		isGrantorMode = true;
	}
	
	public void setReceiverMode() {
		
		// If grantor mode isn't set then receiver mode will be used
		isGrantorMode = false;
	}
	
	/**
	 * The create methods set start to the list size, so start is forced to 0 here. That makes the
	 * callback clear the list. With 30 passes loaded, a refresh replaces them with the first 15.
	 */
	private void refresh() {

		PassesRequest aRequest = isGrantorMode ? createGrantorPassesRequest() : createGranteePassesRequest();
		aRequest.start = 0;
		sendPassesRequest(aRequest);
	}
	
	private GetGrantorPassesRequest createGrantorPassesRequest() {
		
		GetGrantorPassesRequest aRequest = new GetGrantorPassesRequest();
		
		aRequest.apptype = "IDComplete";
		aRequest.accountUIN = mAccount.UIN;
		// Offset is the number of passes already held, e.g. 30 loaded gives start 30 and size 15.
		aRequest.start = mVisitorPasses.size();
		aRequest.size = kHistoryDownloadPage;
		
		return aRequest;
	}
	
	private GetGranteePassesRequest createGranteePassesRequest() {
		
		GetGranteePassesRequest aRequest = new GetGranteePassesRequest();
		
		aRequest.apptype = "IDComplete";
		aRequest.accountUIN = mAccount.UIN;
		aRequest.start = mVisitorPasses.size();
		aRequest.size = kHistoryDownloadPage;
		
		return aRequest;
	}
	
	private void sendPassesRequest(final PassesRequest theRequest) {

		// A request made while another is in flight is dropped, not queued.
		if (!downloading) {

			downloading = true;
			firstRequest = false;
        	hideKeyboard();
    		// Paired with the stop broadcast at the top of postExecuteTask, which is sent for
    		// every response.
    		Util.sendBroadcastString(mContext, "com.bellato.idcomplete.start.progress.animation");

	        // The full URL is the account's DoorURL followed by the request's path.
	        IDComplete.getInstance().getNetworkingService().postRequest(mAccount.DoorURL + theRequest.getURL(), theRequest.getJSON(), new HttpRequest.HttpCallback() {

				@Override
				public void backgroundTask(int theCode, String theResponse, String theError) { }
				
				@Override
				public void postExecuteTask(int theCode, String theResponse, String theError) {
					
					Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
					if (theCode == HttpURLConnection.HTTP_OK) {
						
						Log.d(getClass().getName(), "Response: " + theResponse);
						try{
							
							GetPassesResponse aResponse = new GetPassesResponse(theResponse);
							
							if (aResponse.isSuccess()) {
								
								// In case we received fewer passes than requested
								// response should be treated as a last one
								stopDownload = aResponse.data.size() < kHistoryDownloadPage;
								
								// Clear the list when the request started from the beginning
								if (theRequest.start == 0) {

									mVisitorPasses.clear();
								}
								mVisitorPasses.addAll(aResponse.data);
								mListAdapter.notifyDataSetChanged();
								
								// The empty label appears only when nothing is loaded and no
								// further page exists.
								if (mVisitorPasses.size() == 0 && stopDownload) {
									
									mNoRecordsLabel.setVisibility(View.VISIBLE);
									mListView.setVisibility(View.INVISIBLE);
								}
								else {
									
									mNoRecordsLabel.setVisibility(View.INVISIBLE);
									mListView.setVisibility(View.VISIBLE);
								}
							}
						}
						catch (Exception e) {

			            	// Parse or update failures show a generic message and leave the list
			            	// and stopDownload as they were. A response whose isSuccess is false
			            	// shows nothing.
			            	Toast.makeText(mActivity, R.string.text_something_went_wrong, Toast.LENGTH_LONG).show();
						}
					}
					else {

		            	Toast.makeText(mActivity, "Communication error: " + theCode, Toast.LENGTH_LONG).show();
					}
					
					// Cleared after every branch so that later scroll or resume requests can be
					// sent.
					downloading = false;
				}        	
	        });
		}
	}
	
	private void openVisitorPassDetails(final VisitorPassObject aVisitorPass)
	{
	    VisitorPassDetailFragment aNextScreen = new VisitorPassDetailFragment();
	    // Passes the same mode and account so the detail screen acts for the same side of the
	    // pass.
	    aNextScreen.setVisitorPassAndGrantorMode(aVisitorPass, isGrantorMode, mAccount);
	    
	    this.openNextFragment(aNextScreen, VisitorPassDetailFragment.class.getSimpleName());
	}
}
