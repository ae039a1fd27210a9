/*
 * Shows a paged list of pre-authorizations fetched from the backend. The list can be limited to
 * one account, which must be set through setAccount before the view is created. Each request asks
 * for kHistoryDownloadPage rows, starting at the current list size. Scrolling to the last row
 * loads the next page. Resuming the fragment, or either local broadcast, reloads from row 0 and
 * replaces the list. The downloading flag lets only one request run at a time. stopDownload is set
 * when a page comes back short and halts scroll loading until a full page arrives again.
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
import com.bellato.library.model.objects.PreAuthorizationObject;
import com.bellato.library.model.requests.GetPreAuthorizationsRequest;
import com.bellato.library.model.responses.GetPreAuthorizationsResponse;
import com.bellato.library.util.HttpRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;

public class PreAuthorizationFragment extends BaseFragment {
    private static final String FILTER_STATUS_OPEN = "com.bellato.idcomplete.menu.pre.authorization.status.open";
    private static final String FILTER_STATUS_COMPLETED = "com.bellato.idcomplete.menu.pre.authorization.status.completed";
    private static final String FILTER_STATUS_CANCELLED = "com.bellato.idcomplete.menu.pre.authorization.status.cancelled";

    /**
     * Page size sent with every request, and also the threshold for stopDownload: a reply with
     * fewer rows than this means the end of the list was reached.
     */
    private static final long kHistoryDownloadPage = 15;

    /**
     * Bundle keys used to write stopDownload and firstRequest in onSaveInstanceState and read them
     * back in onCreateView.
     */
    private static final String STOP_DOWNLOAD = "stopDownload";
    private static final String FIRST_REQUEST = "firstRequest";

    private View fragment;
    private SecondToolbar mSecondToolbar;
    private TextView mNoRecordsLabel;
    private PreAuthorizationCell mListAdapter;
    private LinearLayout mBottomBarLayout;
    private BottomBar mBottomBar;
    private ListsHeaderCell mHeaderCell;
    private ListView mListView;
    /**
     * Backing list shared with the adapter. It is changed only in the success path of
     * sendPreAuthRequest, and its size is the start offset of the next page request.
     */
    private ArrayList<PreAuthorizationObject> preAuthorizations;
    /**
     * Null means no account filter: requests send a null accountUIN, the second toolbar stays
     * hidden and the adapter is built with false.
     */
    private AccountObject account = null;

    /**
     * True once a reply held fewer than kHistoryDownloadPage rows; the scroll listener then stops
     * asking for pages. Only a later full-size reply sets it back to false.
     */
    private Boolean stopDownload = false;
    /**
     * Guards against overlapping requests. It is set before posting and cleared at the end of the
     * callback, so calls made in between are dropped rather than queued.
     */
    private Boolean downloading = false;
    private Boolean firstRequest = true;

    private boolean showBottomBar = true;

    /**
     * Both receivers only call refresh. They are created in onCreateView and registered only
     * between onResume and onPause.
     */
    private BroadcastReceiver mAccountUpdated;
    private BroadcastReceiver mPreAuthRefresh;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created once here instead of in onCreateView, so a recreated view on the retained
        // instance reuses the rows already loaded.
        preAuthorizations = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_pre_authorization, container, false);

        mSecondToolbar = fragment.findViewById(R.id.pre_authorization_toolbar);

        mHeaderCell = fragment.findViewById(R.id.pre_authorization_list_header);
        mHeaderCell.setTitle(R.string.text_your_pre_authorizations);

        mNoRecordsLabel = fragment.findViewById(R.id.pre_authorization_no_records);
        mListView = fragment.findViewById(R.id.pre_authorization_list);
        // The adapter holds this same list instance, so rows appended to preAuthorizations show up
        // after notifyDataSetChanged. Assigning a new list to preAuthorizations would leave the adapter
        // on the old one.
        mListAdapter = new PreAuthorizationCell(getActivity(), preAuthorizations, account != null);
        mListView.setAdapter(mListAdapter);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (mListAdapter.getItemViewType(position)) {
                    // pre-authorization row
                    case PreAuthorizationCell.TYPE_ITEM:
                        PreAuthorizationObject t = mListAdapter.getItem(position);
                        openPreAuthDetails(t);
                        break;
                    // "add pre-authorization" row
                    case PreAuthorizationCell.TYPE_ADD:
                        addPreAuthView();
                        break;
                    default:
                        break;
                }
            }
        });
        mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last adapter row is on screen, e.g. 15 rows with last visible
                // position 14. onScroll fires repeatedly while scrolling, so duplicate calls
                // depend on the downloading guard in sendPreAuthRequest; the next page then starts
                // at preAuthorizations.size(), e.g. 15.
                if ((totalItemCount == view.getLastVisiblePosition() + 1) &&
                        !stopDownload) {
                    sendPreAuthRequest(createPreAuthRequest());
                }
            }
        });

        mBottomBarLayout = fragment.findViewById(R.id.pre_authorization_bottom_bar_container);
        mBottomBar = fragment.findViewById(R.id.pre_authorization_bottom_bar);

        // Only reflects an account set before the view was created; a later setAccount changes
        // neither the title nor the adapter, though later requests pick up the new UIN.
        if (account != null) {
            mSecondToolbar.setTitle(account.Name);
            mSecondToolbar.setVisibility(View.VISIBLE);
        }

        mAccountUpdated = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
            }
        };

        mPreAuthRefresh = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh();
            }
        };

        setHasOptionsMenu(true);
        setTitle(R.string.text_pre_authorizations);
        // Retained instance keeps preAuthorizations, account and the flags across configuration
        // changes.
        setRetainInstance(true);

        // Restores only the paging flags; the rows are not in the bundle and survive through the
        // retained instance.
        if (savedInstanceState != null) {
            stopDownload = savedInstanceState.getBoolean(STOP_DOWNLOAD);
            firstRequest = savedInstanceState.getBoolean(FIRST_REQUEST);
        }
        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registered here and unregistered in onPause, so broadcasts trigger reloads only while
        // the fragment is in the foreground.
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mAccountUpdated, new IntentFilter("com.bellato.idcomplete.account.info.updated"));
        LocalBroadcastManager.getInstance(getActivity())
                .registerReceiver(mPreAuthRefresh, new IntentFilter("com.bellato.idcomplete.refresh.preauth"));

        // Every resume reloads from row 0, so coming back from the detail or add screen shows
        // current data.
        refresh();
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mAccountUpdated);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPreAuthRefresh);
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putBoolean(STOP_DOWNLOAD, stopDownload);
        savedInstanceState.putBoolean(FIRST_REQUEST, firstRequest);
    }

    public void setAccount(AccountObject account) {
        this.account = account;
    }

    /**
     * Reloads from the beginning: start 0 makes the success handler clear the list before adding
     * the reply, so e.g. 40 loaded rows become the first 15 returned. If a download is already
     * running, this call is dropped.
     */
    private void refresh() {
        GetPreAuthorizationsRequest request = createPreAuthRequest();
        request.start = 0;
        sendPreAuthRequest(request);
    }

    /**
     * Builds a page request with the session credentials and the optional account filter; with 30
     * rows loaded, start is 30 and the page covers rows 30 to 44.
     */
    private GetPreAuthorizationsRequest createPreAuthRequest() {
        GetPreAuthorizationsRequest request = new GetPreAuthorizationsRequest();
        request.apptype = "IDComplete";
        request.username = SessionService.getInstance().username;
        request.password = SessionService.getInstance().password;
        request.accountUIN = account != null? account.UIN: null;
        request.start = preAuthorizations.size();
        request.size = kHistoryDownloadPage;
        request.Status = -1;

        return request;
    }

    private void sendPreAuthRequest(final GetPreAuthorizationsRequest request) {
        if (downloading) {
            return;
        }

        downloading = true;
        firstRequest = false;

        hideKeyboard();
        // Paired with the stop broadcast at the top of postExecuteTask.
        Util.sendBroadcastString(mContext, "com.bellato.idcomplete.start.progress.animation");

        IDComplete.getInstance().getNetworkingService().postRequest(
                "https://backend.example/IDCompleteFrontendEngine/Default/UserAccessService" + request.getURL(),
                request.getJSON(),
                new HttpRequest.HttpCallback() {
                    @Override
                    public void backgroundTask(int responseCode, String data, String error) {

                    }

                    @Override
                    public void postExecuteTask(int responseCode, String data, String error) {
                        // Sent before any result branch, so the progress animation stops whether
                        // the reply succeeds, fails or throws while parsing.
                        Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");

                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            try {
                                GetPreAuthorizationsResponse restResponse = new GetPreAuthorizationsResponse(data);
                                // Only Result 0 changes the list; other values leave the rows and
                                // stopDownload as they were.
                                if (restResponse.Result == 0) {
                                    // A reply of 7 rows against a page size of 15 sets
                                    // stopDownload. Exactly 15 rows keeps paging on, even if the
                                    // next page turns out empty.
                                    stopDownload = restResponse.PreAuthorizations.size() < kHistoryDownloadPage;
                                    // A start-0 request (refresh) replaces the list; any other
                                    // start appends to it.
                                    if (request.start == 0) {
                                        preAuthorizations.clear();
                                    }
                                    for (PreAuthorizationObject object : restResponse.PreAuthorizations) {
                                        // Attaches the session's account object for each row's
                                        // AccountUIN before the rows reach the adapter.
                                        object.Account = SessionService.getInstance().getAccountByUIN(object.AccountUIN);
                                    }
                                    preAuthorizations.addAll(restResponse.PreAuthorizations);
                                    mListAdapter.notifyDataSetChanged();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                                showMessageDialog(R.string.text_pre_authorizations_retrieval_failed, e.getLocalizedMessage());
                            }
                        } else if (responseCode == -1) {
                            showMessageDialog(R.string.text_pre_authorizations_retrieval_failed, R.string.text_communication_error);
                        } else {
                            showMessageDialog(R.string.text_pre_authorizations_retrieval_failed, error);
                        }
                        // Reached on every branch, including a caught exception, so the next
                        // scroll or refresh can start a new request.
                        downloading = false;
                    }
                }
        );
    }

    /**
     * Hands the tapped row to a new detail fragment and navigates to it.
     */
    private void openPreAuthDetails(PreAuthorizationObject preAuth) {
        PreAuthorizationDetailFragment fragment = new PreAuthorizationDetailFragment();
        fragment.setPreAuth(preAuth);
        openNextFragment(fragment, "PreAuthorizationDetailFragment");
    }

    /**
     * Passes the current account, which may be null, to the add screen.
     */
    private void addPreAuthView() {
        AddPreAuthorizationFragment fragment = new AddPreAuthorizationFragment();
        fragment.setAccount(account);
        openNextFragment(fragment, "AddAccountFragment");
    }
}
