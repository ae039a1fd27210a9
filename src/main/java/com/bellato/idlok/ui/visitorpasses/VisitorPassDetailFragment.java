/*
 * Shows one visitor pass with its validity period, the other party's name and its single door, and
 * lets a grantor revoke it. The host passes the pass, mode and account through
 * setVisitorPassAndGrantorMode before the view is built. onSaveInstanceState stores the pass, the
 * mode and the account UIN. After recreation, onCreateView restores them, finding the account by
 * UIN among the stored access accounts. Revoking posts a delete request to the account's DoorURL;
 * on success it toasts and calls goBackStack, otherwise it toasts the error.
 */
package com.bellato.idlok.ui.visitorpasses;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.model.data.VisitorPassObject;
import com.bellato.idlok.model.requests.visitorpasses.DeleteVisitorPassRequest;
import com.bellato.idlok.model.responses.dooraccess.BaseDoorResponse;
import com.bellato.idlok.ui.BaseFragment;
import com.bellato.idlok.ui.components.SecondToolbar;
import com.bellato.idlok.util.SettingsHelper;
import com.bellato.idlok.util.Util;
import com.bellato.library.IDComplete;
import com.bellato.library.model.objects.AccountObject;
import com.bellato.library.util.HttpRequest;

import java.net.HttpURLConnection;
import java.util.Locale;

/**
 * Fragment that builds its content from fields set by the host or restored from saved state, never
 * from arguments.
 */
public class VisitorPassDetailFragment extends BaseFragment {

    //----------------------------------------------------------------
    //Field
    //----------------------------------------------------------------
    private static final String SAVE_PASS = "visitorPass";
    /**
     * Bundle keys shared by onSaveInstanceState and the restore branch of onCreateView; both sides
     * must use the same keys.
     */
    private static final String SAVE_GRANTOR_MODE = "grantorMode";
    private static final String SAVE_ACCOUNT_UIN = "accountUIN";
    /**
     * True shows the visitor's name and the revoke button; false shows the grantor's name and
     * hides the button.
     */
    private boolean isGrantorMode;
    /**
     * All three are set by setVisitorPassAndGrantorMode, which must run before onCreateView, or
     * restored from the saved state. onCreateView dereferences mAccount and mVisitorPass without
     * null checks.
     */
    private AccountObject mAccount;
    private VisitorPassObject mVisitorPass;

    private TextView mFullName;
    private TextView mCompany;
    private TextView mPhone;
    private TextView mEmail;
    private Button mDeleteButton;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView =  inflater.inflate(R.layout.fragment_visitor_pass_detail, container, false);

        // Restored by the system: the account comes back from the stored door accounts
        if (mAccount == null && savedInstanceState != null) {
            // Reached only when the fields are empty, which with setRetainInstance below means the
            // fragment was rebuilt from saved state rather than retained.
            mVisitorPass = savedInstanceState.getParcelable(SAVE_PASS);
            isGrantorMode = savedInstanceState.getBoolean(SAVE_GRANTOR_MODE);
            // The account is matched by its saved UIN; if several match, the last one wins, and
            // with no match mAccount stays null.
            for (AccountObject account : SettingsHelper.readAccessAccountsList(mContext)) {
                if (account.UIN.equals(savedInstanceState.getString(SAVE_ACCOUNT_UIN)))
                    mAccount = account;
            }
        }

        SecondToolbar mSecondToolbar = rootView.findViewById(R.id.visitor_pass_detail_toolbar);
        // The toolbar shows the account's name, not the pass's.
        mSecondToolbar.setTitle(mAccount.Name);

        LinearLayout doorsList = rootView.findViewById(R.id.visitor_pass_detail_doors);
        TextView mStartDate = rootView.findViewById(R.id.visitor_pass_detail_start_date);
        TextView mStartTime = rootView.findViewById(R.id.visitor_pass_detail_start_time);
        TextView mEndDate = rootView.findViewById(R.id.visitor_pass_detail_end_date);
        TextView mEndTime = rootView.findViewById(R.id.visitor_pass_detail_end_time);
        mFullName = rootView.findViewById(R.id.visitor_pass_detail_fullname);
        mCompany = rootView.findViewById(R.id.visitor_pass_detail_company);
        mPhone = rootView.findViewById(R.id.visitor_pass_detail_phone);
        mEmail = rootView.findViewById(R.id.visitor_pass_detail_email);

        LinearLayout mBottomLayout = rootView.findViewById(R.id.visitor_pass_detail_bottom_bar_container);
        // Session state is checked once when the view is built; the bar does not change if the
        // session starts or stops later.
        mBottomLayout.setVisibility(SessionService.getInstance().isStarted() ? View.VISIBLE : View.GONE);

        mDeleteButton = rootView.findViewById(R.id.visitor_pass_detail_revoke_button);
        // The listener reads mVisitorPass when clicked, so it revokes whichever pass the fragment
        // holds at that moment.
        mDeleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendDeleteRequest(mVisitorPass);
            }
        });
        mDeleteButton.setVisibility(isGrantorMode ?  View.VISIBLE: View.GONE);

        mStartDate.setText(Util.formatShortNoTime(mVisitorPass.EffectiveFrom));
        mStartTime.setText(Util.formatShortTime(mVisitorPass.EffectiveFrom));
        mEndDate.setText(Util.formatShortNoTime(mVisitorPass.EffectiveTo));
        mEndTime.setText(Util.formatShortTime(mVisitorPass.EffectiveTo));


        if (isGrantorMode) {
            mFullName.setText(String.format("%s %s", mVisitorPass.VisitorFirstName, mVisitorPass.VisitorLastName));
        }else {
            mFullName.setText(String.format("%s %s", mVisitorPass.GrantorFirstName, mVisitorPass.GrantorLastName));
        }


        //Init variables
        setHasOptionsMenu(true);
        setTitle(R.string.text_visitor_pass);
        // A retained instance keeps its fields across configuration changes, so on rotation
        // mAccount is already set and the restore branch above is skipped.
        setRetainInstance(true);

        //-----------------------------------------------------------------------------
        //Init the doors list
        //----------------------------------------------------------------------------
        LayoutInflater listInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A pass has one door, its ApDescription, so a single cell is inflated without a parent
        // and added to the list container.
        View doorCell = listInflater.inflate(R.layout.door_no_decoration_cell, null);

        TextView name = doorCell.findViewById(R.id.doors_no_decoration_cell_name);
        name.setText(mVisitorPass.ApDescription);

        doorsList.addView(doorCell);


        return rootView;
    }

    /**
     * Only the account's UIN is saved; the full account is looked up again from the stored
     * accounts on restore.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(SAVE_PASS, mVisitorPass);
        outState.putBoolean(SAVE_GRANTOR_MODE, isGrantorMode);
        outState.putString(SAVE_ACCOUNT_UIN, mAccount.UIN);
    }

    /**
     * Must be called before the fragment's view is created; the underscore on the parameter keeps
     * it apart from the field of the same name.
     */
    public void setVisitorPassAndGrantorMode(VisitorPassObject visitorPass, boolean _isGrantorMode, AccountObject account) {
        mVisitorPass = visitorPass;
        isGrantorMode = _isGrantorMode;
        mAccount = account;
    }

    //----------------------------------------------------------------
    //Delete Visitor Pass
    //----------------------------------------------------------------
    private void sendDeleteRequest(VisitorPassObject item) {
        // The pass is identified by its UUID, and the request is made on behalf of the account by
        // its UIN.
        DeleteVisitorPassRequest request = new DeleteVisitorPassRequest();
        request.uinIdComplete = mAccount.UIN;
        request.UUID = item.UUID;

        hideKeyboard();
        Util.sendBroadcastString(mContext,"com.bellato.idcomplete.start.progress.animation");
        // Sent to the door server of the account that owns the pass, with the request's path
        // appended to DoorURL.
        IDComplete.getInstance().getNetworkingService().postRequest(mAccount.DoorURL + request.getURL(), request.getJSON(), new HttpRequest.HttpCallback() {
            @Override
            public void backgroundTask(int responseCode, String responseData, String errorMessage) {

            }

            @Override
            public void postExecuteTask(int responseCode, String responseData, String errorMessage) {
                // Stopped first so the animation ends on every path, including non-200 responses.
                Util.sendBroadcastString(mContext,"com.bellato.idcomplete.stop.progress.animation");
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    // The raw reply is logged before parsing, so it is visible even when parsing
                    // fails.
                    Log.d(getClass().getName(), "GetTransactionStatus Response: " + responseData);

                    try {
                        BaseDoorResponse response = new BaseDoorResponse(responseData);

                        // On success the user is told and the fragment calls goBackStack, since
                        // the shown pass no longer exists.
                        if (response.isSuccess()) {
                            Toast.makeText(mActivity, R.string.text_visitor_pass_delete_successfully, Toast.LENGTH_LONG).show();
                            goBackStack();
                        }else {
                            // The server's Status value is shown as is, after an "Error: " prefix.
                            Toast.makeText(mActivity, "Error: "+response.Status, Toast.LENGTH_LONG).show();
                        }
                    } catch (Exception e) {
                        // Any exception thrown while parsing the reply ends here, with a generic
                        // message.
                        Toast.makeText(mActivity, "Something went wrong", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(mActivity, String.format(Locale.getDefault(), "HTTP response code: %d", responseCode), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
