/*
 * Shows one door and lets the user unlock it with a chosen access account. The door is handed in
 * through setDoor before the view is built, and onCreateView uses it to title the toolbar.
 * onCreateView also fills a spinner from the stored access accounts, which sets mAccount on each
 * selection. A tap anywhere on the view builds an UnlockByBeaconRequest from that account and the
 * door's beacon and posts it to the account's door URL. Broadcast strings start and stop a
 * progress animation around the request.
 */
package com.bellato.idlok.ui;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.model.data.DoorObject;
import com.bellato.idlok.model.requests.dooraccess.UnlockByBeaconRequest;
import com.bellato.idlok.model.responses.dooraccess.BaseDoorResponse;
import com.bellato.idlok.ui.components.BottomBar;
import com.bellato.idlok.ui.components.SecondToolbar;
import com.bellato.idlok.util.SettingsHelper;
import com.bellato.idlok.util.Util;
import com.bellato.library.IDComplete;
import com.bellato.library.model.objects.AccountObject;
import com.bellato.library.util.HttpRequest;

import java.net.HttpURLConnection;
import java.util.Locale;

public class DoorDetailFragment extends BaseFragment {
    /**
     * Set by setDoor; read for the toolbar title and for the beacon sent on a tap.
     */
    private DoorObject mDoor;
    private AccountSpinnerCell mListAdapter;
    /**
     * Null until the spinner reports a selection, and taps do nothing while it is null.
     */
    private AccountObject mAccount;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_door_detail, container, false);

        SecondToolbar secondToolbar = fragment.findViewById(R.id.door_detail_toolbar);
        if (mDoor != null) {
            secondToolbar.setTitle(mDoor.name);
        }

        LinearLayout bottomBarLayout = fragment.findViewById(R.id.door_detail_bottom_bar_container);
        BottomBar bar = fragment.findViewById(R.id.door_detail_bottom_bar);

        // The bottom bar container is shown only while SessionService reports that it is started.
        bottomBarLayout.setVisibility(!SessionService.getInstance().isStarted() ? View.GONE : View.VISIBLE);

        Spinner  spinner = fragment.findViewById(R.id.accounts_list);
        mListAdapter = new AccountSpinnerCell(getActivity(), SettingsHelper.readAccessAccountsList(mContext));
        spinner.setAdapter(mListAdapter);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                hideKeyboard();
                // onNothingSelected below leaves the last chosen account in place.
                mAccount = mListAdapter.getAccount(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                hideKeyboard();
            }
        });

        fragment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mAccount != null) {
                    UnlockByBeaconRequest request = new UnlockByBeaconRequest();
                    request.accountUIN = mAccount.UIN;
                    request.beacon = mDoor.beacon;
                    request.verification = false;

                    sendOpenDoorRequest(mAccount, request);
                }
            }
        });

        setHasOptionsMenu(true);
        setTitle(R.string.text_door);
        // Keeps this instance across configuration changes, so the door given to setDoor survives
        // them.
        setRetainInstance(true);

        return fragment;
    }

    @Override
    public void onPause() {
        // Stops the progress animation on leaving, so it does not keep running while a request is
        // still pending.
        Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
        
        super.onPause();
    }

    public void setDoor(DoorObject door) {
        mDoor = door;
    }

    /**
     * Starts the animation, then posts the request JSON to account.DoorURL followed by the
     * request's own path. All result handling happens in postExecuteTask, and backgroundTask is
     * left empty.
     */
    private void sendOpenDoorRequest(final AccountObject account, UnlockByBeaconRequest request) {
        Util.sendBroadcastString(mContext, "com.bellato.idcomplete.start.progress.animation");

        IDComplete.getInstance().getNetworkingService().postRequest(account.DoorURL+request.getURL(), request.getJSON(), new HttpRequest.HttpCallback() {
            @Override
            public void backgroundTask(int responseCode, String responseData, String errorMessage) {
            }

            @Override
            public void postExecuteTask(int responseCode, String responseData, String errorMessage) {
                // On HTTP 200 the body is parsed. On success the animation keeps running for 10000
                // ms before a delayed stop; on denial or a parse exception it stops at once. In
                // all three cases the screen then goes back. Any other code stops the animation,
                // shows the code and stays on this screen.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        BaseDoorResponse response = new BaseDoorResponse(responseData);
                        if (response.isSuccess()) {
                            Handler handler = new Handler();
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                                }
                            }, 10000);

                            Toast.makeText(mActivity, R.string.text_request_sent_successfully, Toast.LENGTH_LONG).show();
                        } else {
                            Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                            Toast.makeText(mActivity, R.string.text_access_denied, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                        Toast.makeText(mActivity, R.string.text_something_went_wrong, Toast.LENGTH_LONG).show();
                    }
                    goBackStack();
                } else {
                    Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                    Toast.makeText(mActivity, String.format(Locale.getDefault(), "HTTP response code: %d", responseCode), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
