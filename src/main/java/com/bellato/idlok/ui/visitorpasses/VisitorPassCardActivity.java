/*
 * Shows the visitor pass currently held by the only stored access account. onCreate reads the
 * stored accounts and, only when exactly one is present, posts a current-pass request carrying
 * that account's UIN. The callback's postExecuteTask parses the reply and fills the picture,
 * grantor, visitor, door and validity rows, hiding rows whose data is absent. A progress animation
 * is started by broadcast before the request, and each outcome path of postExecuteTask stops it.
 * Those paths also show a toast for a denied request, a failure while parsing or updating views,
 * or a non-200 status.
 */
package com.bellato.idlok.ui.visitorpasses;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellato.idlok.R;
import com.bellato.idlok.model.requests.visitorpasses.GetCurrentVisitorPassRequest;
import com.bellato.idlok.model.responses.visitorpasses.GetCurrentVisitorPassResponse;
import com.bellato.idlok.ui.BaseActivity;
import com.bellato.idlok.util.SettingsHelper;
import com.bellato.idlok.util.Util;
import com.bellato.library.IDComplete;
import com.bellato.library.model.objects.AccountObject;
import com.bellato.library.util.HttpRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Keeps references to the card's views as fields so the asynchronous response handler can update
 * them after onCreate has returned.
 */
public class VisitorPassCardActivity extends BaseActivity {

    /**
     * Set to this in onCreate; the anonymous callback uses it for broadcasts and toasts because
     * its own this is the callback, not the activity.
     */
    private Context mContext;

    /**
     * Row containers whose visibility is switched per response, so a missing value hides the whole
     * row, label included, instead of leaving an empty field.
     */
    private LinearLayout mFullNameLayout;
    private LinearLayout mDoorLayout;
    private LinearLayout mStartDateLayout;
    private LinearLayout mEndDateLayout;

    /**
     * Grantor has no row container, so this text is blanked rather than hidden when the response
     * carries no grantor.
     */
    private TextView mGrantorText;
    private TextView mFullNameText;
    private TextView mDoorText;
    private TextView mStartDateText;
    private TextView mStartTimeText;
    private TextView mEndDateText;
    private TextView mEndTimeText;

    /**
     * Cleared when the response says no account image is present, so no picture from an earlier
     * load stays on screen.
     */
    private ImageView mPictureView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visitor_pass_card);
        mContext = this;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarFont(toolbar);
        //noinspection ConstantConditions
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        setTitle(R.string.app_name);

        //-----------------------------------
        //Init views
        //-----------------------------------
        mPictureView = findViewById(R.id.visitor_pass_card_picture);

        mFullNameLayout = findViewById(R.id.visitor_pass_card_full_name_layout);
        mDoorLayout = findViewById(R.id.visitor_pass_card_door_layout);
        mStartDateLayout = findViewById(R.id.visitor_pass_card_start_date_layout);
        mEndDateLayout = findViewById(R.id.visitor_pass_card_end_date_layout);

        mGrantorText = findViewById(R.id.visitor_pass_card_grantor);
        mFullNameText = findViewById(R.id.visitor_pass_card_full_name);
        mDoorText = findViewById(R.id.visitor_pass_card_door);
        mStartDateText = findViewById(R.id.visitor_pass_card_start_date);
        mStartTimeText = findViewById(R.id.visitor_pass_card_start_time);
        mEndDateText = findViewById(R.id.visitor_pass_card_end_date);
        mEndTimeText = findViewById(R.id.visitor_pass_card_end_time);
        //-----------------------------------------------------------
        //Load the current pass when exactly one account is stored
        //-----------------------------------------------------------
        ArrayList<AccountObject> accounts = SettingsHelper.readAccessAccountsList(this);

        // The pass is looked up for a single account only; with zero or several stored accounts no
        // request is sent, no animation starts and the views keep their layout defaults.
        if (accounts.size() == 1) {
            GetCurrentVisitorPassRequest request = new GetCurrentVisitorPassRequest();
            // The UIN is the only field set on the request; its getURL and getJSON supply the path
            // and body that updateCurrentPass posts.
            request.uinIdComplete = accounts.get(0).UIN;
            updateCurrentPass(request, accounts.get(0));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home item is the up arrow enabled in onCreate; it behaves like back, and returning
        // true marks the event as handled.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Starts the progress animation, then posts the request body to a fixed base address followed
     * by the request's own path. All response handling happens in postExecuteTask; backgroundTask
     * does nothing.
     */
    private void updateCurrentPass(GetCurrentVisitorPassRequest request, AccountObject account) {
        // Paired with a stop broadcast in every branch of postExecuteTask, so the animation ends
        // whatever the outcome.
        Util.sendBroadcastString(mContext,"com.bellato.idcomplete.start.progress.animation");
        //----------------------------------------------------------------
        //Send the request
        //----------------------------------------------------------------
        IDComplete.getInstance().getNetworkingService().postRequest("https://backend.example/IdACS-2.7.01/web/27c/"+request.getURL(),request.getJSON(),new HttpRequest.HttpCallback() {
            @Override
            public void backgroundTask(int responseCode, String responseData, String errorMessage) {

            }

            // Four outcomes, each stopping the animation: success fills the card, isSuccess false
            // shows access denied, any exception while parsing or updating views shows a generic
            // error, and a non-200 code shows the code.
            @Override
            public void postExecuteTask(int responseCode, String responseData, String errorMessage) {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        // A throw here or from any view update further down lands in the catch
                        // below, so a partly filled card can remain alongside the error toast.
                        GetCurrentVisitorPassResponse response = new GetCurrentVisitorPassResponse(responseData);
                        if (response.isSuccess()) {
                            Util.sendBroadcastString(mContext,"com.bellato.idcomplete.stop.progress.animation");

                            // When an image is flagged but getAccountImage returns null, the view
                            // keeps whatever it already showed; only a false flag clears it.
                            if (response.AccountImagePresented) {
                                Bitmap picture = response.getAccountImage();

                                if (picture!=null) {
                                    mPictureView.setImageBitmap(picture);
                                }
                            }else {
                                mPictureView.setImageBitmap(null);
                            }
                            if (response.Grantor!=null) {
                                mGrantorText.setText(response.Grantor.getFullName());
                            } else {
                                mGrantorText.setText("");
                            }
                            // The visitor's full name row is hidden entirely when the response has
                            // no visitor.
                            if (response.Visitor!=null) {
                                mFullNameText.setText(response.Visitor.getFullName());
                                mFullNameLayout.setVisibility(View.VISIBLE);
                            } else {
                                mFullNameLayout.setVisibility(View.GONE);
                            }
                            // The door row is always made visible, with the pass's ApDescription
                            // as its text.
                            mDoorText.setText(response.LokPass.ApDescription);
                            mDoorLayout.setVisibility(View.VISIBLE);

                            // Date and time of each bound go to separate views; a bound that is
                            // null hides only its own row, so a pass with a start but no end shows
                            // just the start row.
                            if (response.LokPass != null && response.LokPass.EffectiveFrom != null) {
                                mStartDateText.setText(Util.formatShortNoTime(response.LokPass.EffectiveFrom));
                                mStartTimeText.setText(Util.formatShortTime(response.LokPass.EffectiveFrom));
                                mStartDateLayout.setVisibility(View.VISIBLE);
                            } else {
                                mStartDateLayout.setVisibility(View.GONE);
                            }
                            if (response.LokPass != null && response.LokPass.EffectiveTo != null) {
                                mEndDateText.setText(Util.formatShortNoTime(response.LokPass.EffectiveTo));
                                mEndTimeText.setText(Util.formatShortTime(response.LokPass.EffectiveTo));
                                mEndDateLayout.setVisibility(View.VISIBLE);
                            } else {
                                mEndDateLayout.setVisibility(View.GONE);
                            }
                        } else {
                            // A 200 reply whose isSuccess is false is reported to the user as
                            // access denied.
                            Util.sendBroadcastString(mContext,"com.bellato.idcomplete.stop.progress.animation");
                            //Access Denied
                            Toast.makeText(mContext, R.string.text_access_denied, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        Util.sendBroadcastString(mContext,"com.bellato.idcomplete.stop.progress.animation");
                        Toast.makeText(mContext, R.string.text_something_went_wrong, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Util.sendBroadcastString(mContext,"com.bellato.idcomplete.stop.progress.animation");
                    // For example a 404 reply shows "HTTP response code: 404", formatted with the
                    // device's default locale.
                    Toast.makeText(mContext, String.format(Locale.getDefault(), "HTTP response code: %d", responseCode), Toast.LENGTH_LONG).show();
                }
            }
        });

    }

}
