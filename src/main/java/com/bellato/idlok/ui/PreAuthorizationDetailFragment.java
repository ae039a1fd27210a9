/*
 * Shows one pre-authorization in detail and lets the user delete it while it is open and not yet
 * expired. The object comes from setPreAuth, or from the saved Bundle when the view is rebuilt,
 * and it must be non-null by the time the view is created. The delete button builds a
 * DeletePreAuthorizationRequest with the session's credentials and passes it to sendRequest. The
 * outcome arrives through the operation callbacks; on success or a will-confirm result, they
 * broadcast a refresh action and leave the screen.
 */
package com.bellato.idlok.ui;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.ui.components.SecondToolbar;
import com.bellato.idlok.util.Util;
import com.bellato.library.model.objects.PreAuthorizationObject;
import com.bellato.library.model.requests.DeletePreAuthorizationRequest;

import java.util.Date;

public class PreAuthorizationDetailFragment extends BaseFragment {
    private View fragment;
    private PreAuthorizationObject preauth;

    /**
     * Bundle key under which onSaveInstanceState stores the pre-authorization and from which
     * onCreateView reads it back.
     */
    private final static String SAVE_PREAUTH = "preauth";

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        fragment = inflater.inflate(R.layout.fragment_pre_authorization_detail, container, false);

        SecondToolbar secondToolbar = fragment.findViewById(R.id.pre_authorization_details_toolbar);

        TextView nameLabel = fragment.findViewById(R.id.pre_authorization_details_name);
        TextView minAmountLabel = fragment.findViewById(R.id.pre_authorization_details_min_amount);
        TextView maxAmountLabel = fragment.findViewById(R.id.pre_authorization_details_max_amount);
        TextView startDateLabel = fragment.findViewById(R.id.pre_authorization_details_start_date);
        TextView endDateLabel = fragment.findViewById(R.id.pre_authorization_details_end_date);
        TextView statusLabel = fragment.findViewById(R.id.pre_authorization_details_status);

        Button deleteButton = fragment.findViewById(R.id.pre_authorization_details_delete);

        // A saved Bundle takes precedence over the object set through setPreAuth.
        if (savedInstanceState != null) {
            preauth = savedInstanceState.getParcelable(SAVE_PREAUTH);
        }

        // The toolbar is made visible only when there is an account to name.
        if (preauth.Account != null) {
            secondToolbar.setTitle(preauth.Account.Name);
            secondToolbar.setVisibility(View.VISIBLE);
        }

        deleteButton.setTypeface(Util.getUbuntuFont(mContext));
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The request carries the id and the credentials that SessionService holds at the
                // moment of the click, not when the view was built.
                DeletePreAuthorizationRequest request = new DeletePreAuthorizationRequest();
                request.apptype = "IDComplete";
                request.username = SessionService.getInstance().username;
                request.password = SessionService.getInstance().password;
                request.Id = preauth.Id;

                sendRequest(request, R.string.text_delete_pre_authorization);
            }
        });

        nameLabel.setText(preauth.Name);
        minAmountLabel.setText(Util.formatMoney(preauth.MinAmount, preauth.Account != null ? preauth.Account.Currency : null));
        maxAmountLabel.setText(Util.formatMoney(preauth.MaxAmount, preauth.Account != null ? preauth.Account.Currency : null));
        startDateLabel.setText(Util.formatShortWithTime(preauth.StartDate));
        endDateLabel.setText(Util.formatShortWithTime(preauth.EndDate));

        // The delete button shows only for an open pre-authorization that ends after now; a status
        // outside 0 to 2 leaves the status label and the button untouched here.
        switch (preauth.Status) {
            case 0:  // open
                if (preauth.EndDate.after(new Date())) {
                    statusLabel.setTextColor(Util.getColor(mContext, R.color.colorCorporatePending));
                    statusLabel.setText(R.string.text_open_active);

                    deleteButton.setVisibility(View.VISIBLE);
                } else {
                    statusLabel.setTextColor(Util.getColor(mContext, R.color.colorCorporateTimeOut));
                    statusLabel.setText(R.string.text_expired);

                    deleteButton.setVisibility(View.GONE);
                }
                break;

            case 1:  // done
                statusLabel.setTextColor(Util.getColor(mContext, R.color.colorCorporateDone));
                statusLabel.setText(R.string.text_completed);

                deleteButton.setVisibility(View.GONE);
                break;

            case 2:  // cancelled
                statusLabel.setTextColor(Util.getColor(mContext, R.color.colorCorporateCancel));
                statusLabel.setText(R.string.text_cancelled);

                deleteButton.setVisibility(View.GONE);
                break;
        }

        setHasOptionsMenu(true);
        setTitle(R.string.text_pre_authorization);

        setRetainInstance(true);

        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pre-authorization is stored as a Parcelable so that a recreated view can read it
        // back in onCreateView.
        outState.putParcelable(SAVE_PREAUTH, preauth);
    }

    public void setPreAuth(PreAuthorizationObject preauth) {
        this.preauth = preauth;
    }

    protected void operationSucceeded() {
        super.operationSucceeded();

        Log.d(getClass().getName(), "Pre-Authorization successfully deleted");

        Toast.makeText(mActivity, R.string.text_pre_authorization_delete_successfully, Toast.LENGTH_SHORT).show();

        // Broadcasts the refresh action so that receivers registered for it can reload, before
        // this screen is popped.
        Util.sendBroadcastString(mContext, "com.bellato.idcomplete.refresh.preauth");

        goBackStack();
    }

    /**
     * Reports the cancel with a log line and a toast, and stays on this screen.
     */
    protected void operationCanceled() {
        super.operationCanceled();

        Log.d(getClass().getName(), "Operation successfully canceled");

        Toast.makeText(mActivity, R.string.text_operation_successfully_canceled, Toast.LENGTH_SHORT).show();
    }

    /**
     * Like a success, this broadcasts the refresh action and leaves the screen, but without a log
     * line or a toast.
     */
    protected void operationWillConfirmed() {
        Util.sendBroadcastString(mContext, "com.bellato.idcomplete.refresh.preauth");

        goBackStack();
    }
}
