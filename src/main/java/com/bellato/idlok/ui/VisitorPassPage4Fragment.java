/*
 * Shows a read-only summary of a visitor pass and, when the send button is tapped, submits it to
 * the door server in a chain of posts. The caller hands over the pass through setRequest before
 * the view is built, and onCreateView fills the labels and a list of selected doors from it.
 * Sending first creates a user account for the visitor, then posts one access grant per selected
 * door, and each successful grant posts a pass registration. The field mPendingDoors is shared by
 * these chains and counts registrations still outstanding; only when it reaches zero is success
 * shown and the app moved to the home or login menu.
 */
package com.bellato.idlok.ui;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.model.data.VisitorDoorObject;
import com.bellato.idlok.model.requests.CreateUserAccountRequest;
import com.bellato.idlok.model.requests.dooraccess.RegisterIdLokPassRequest;
import com.bellato.idlok.model.requests.visitorpasses.GrantAccess2VisitorRequest;
import com.bellato.idlok.model.requests.visitorpasses.VisitorPassRequest;
import com.bellato.idlok.model.responses.CreateUserAccountResponse;
import com.bellato.idlok.model.responses.dooraccess.BaseDoorResponse;
import com.bellato.idlok.ui.components.SecondToolbar;
import com.bellato.idlok.util.Util;
import com.bellato.library.IDComplete;
import com.bellato.library.util.HttpRequest;

import java.net.HttpURLConnection;

public class VisitorPassPage4Fragment extends BaseFragment {

    /**
     * Pass data set by setRequest, read in onCreateView and reused as the source of every request
     * built on send, so it must be set before the view is created.
     */
    private VisitorPassRequest mRequest;
    /**
     * Kept as a field so the final registration callback can hide it once the pass is sent.
     */
    private LinearLayout mSendButton;
    /**
     * Number of door chains whose registration has not yet succeeded; it is reset to zero on each
     * successful account creation and decremented only by successful registrations.
     */
    private int mPendingDoors;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragment = inflater.inflate(R.layout.fragment_visitor_pass_page_4, container, false);
        SecondToolbar mSecondToolbar = fragment.findViewById(R.id.visitor_pass_page_4_toolbar);
        mSecondToolbar.setTitle(R.string.text_confirm_details);
        LinearLayout mDoorsList = fragment.findViewById(R.id.visitor_pass_page_4_doors);
        TextView mStartDate = fragment.findViewById(R.id.visitor_pass_page_4_start_date);
        TextView mStartTime = fragment.findViewById(R.id.visitor_pass_page_4_start_time);
        TextView mEndDate = fragment.findViewById(R.id.visitor_pass_page_4_end_date);
        TextView mEndTime = fragment.findViewById(R.id.visitor_pass_page_4_end_time);
        TextView mFullName = fragment.findViewById(R.id.visitor_pass_page_4_fullname);
        TextView mCompany = fragment.findViewById(R.id.visitor_pass_page_4_company);
        TextView mPhone = fragment.findViewById(R.id.visitor_pass_page_4_phone);
        TextView mEmail = fragment.findViewById(R.id.visitor_pass_page_4_email);
        LinearLayout mBottomLayout = fragment.findViewById(R.id.visitor_pass_page_4_bottom_bar_container);
        // The bottom bar holding the send button is shown only while a session is started;
        // otherwise GONE removes it from the layout.
        mBottomLayout.setVisibility(SessionService.getInstance().isStarted() ? View.VISIBLE : View.GONE);
        mSendButton = fragment.findViewById(R.id.visitor_pass_page_4_next_button);
        mSendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Passes the same object held in mRequest, so the chain below sees the same values
                // whether it reads the parameter or the field.
                sendCreateUserAccountRequest(mRequest);
            }
        });

        // Start and end are each split into a date label and a time label by the two Util
        // formatters.
        mStartDate.setText(Util.formatShortNoTime(mRequest.start));
        mStartTime.setText(Util.formatShortTime(mRequest.start));
        mEndDate.setText(Util.formatShortNoTime(mRequest.end));
        mEndTime.setText(Util.formatShortTime(mRequest.end));
        // First and last name joined by one space, e.g. Ann and Lee give "Ann Lee".
        mFullName.setText(String.format("%s %s", mRequest.firstName, mRequest.lastName));
        mCompany.setText(mRequest.company);
        // The company line is hidden when the company string is empty, so an empty value leaves no
        // blank row.
        mCompany.setVisibility(mRequest.company.length() > 0 ? View.VISIBLE : View.GONE);
        mPhone.setText(mRequest.phone);
        mEmail.setText(mRequest.email);
        setHasOptionsMenu(true);
        setTitle(R.string.text_visitor_pass);
        // Retaining the instance across configuration changes keeps mRequest, which is set through
        // a setter rather than saved in arguments or state.
        setRetainInstance(true);
        LayoutInflater listInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Only doors marked selected get a row.
        for (VisitorDoorObject door : mRequest.doors) {
            if (door.selected) {
                View doorCell = listInflater.inflate(R.layout.door_no_decoration_cell, null);
                TextView name = doorCell.findViewById(R.id.doors_no_decoration_cell_name);
                name.setText(door.Name);
                // Inserting at index 0 puts each new row on top, so rows appear in reverse list
                // order: selected doors A then B show as B above A.
                mDoorsList.addView(doorCell, 0);
            }
        }
        return fragment;
    }

    /**
     * Must be called before onCreateView, which reads mRequest fields directly.
     */
    public void setRequest(VisitorPassRequest request) {
        mRequest = request;
    }

    /**
     * First step of the send chain: maps the pass fields onto an account request and posts it to
     * the account's door server. A successful response fans out into one grant call per selected
     * door.
     */
    private void sendCreateUserAccountRequest(final VisitorPassRequest request) {
        // Starts the progress animation; every failure branch in this chain and the final success
        // send the matching stop broadcast.
        Util.sendBroadcastString(mContext, "com.bellato.idcomplete.start.progress.animation");

        CreateUserAccountRequest userRequest = new CreateUserAccountRequest();
        userRequest.firstName = request.firstName;
        // The company value is carried in the middleName field of the account request.
        userRequest.middleName = request.company;
        userRequest.lastName = request.lastName;
        userRequest.countryCode = request.countryCode;
        userRequest.phoneNumber = request.phone;
        userRequest.userEmail = request.email;
        userRequest.dob = request.dob;
        userRequest.carPlateNumber = request.carPlateNumber;

        // The full URL is the account's DoorURL with the request's own path appended.
        IDComplete.getInstance().getNetworkingService().postRequest(request.account.DoorURL + userRequest.getURL(),
                userRequest.getJSON(),
                new HttpRequest.HttpCallback() {

                    // Nothing runs in the background step; all handling is in postExecuteTask.
                    @Override
                    public void backgroundTask(int responseCode, String responseText,
                                               String error) {
                    }

                    @Override
                    public void postExecuteTask(int responseCode, String responseText,
                                                String error) {
                        // Only HTTP 200 is treated as a reply; any other code ends the chain with
                        // a toast showing that code.
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            Log.d(getClass().getName(), "Response: " + responseText);
                            try {
                                // Parsing happens inside the try, so any exception from parsing
                                // the body or from starting the grants lands in the catch with a
                                // generic toast.
                                CreateUserAccountResponse response = new CreateUserAccountResponse(responseText);
                                if (response.isSuccess()) {
                                    // Reset before counting so a repeat send starts from zero.
                                    // Example: with three selected doors the loop leaves the count
                                    // at 3, and the third successful registration brings it to 0.
                                    mPendingDoors = 0;
                                    // grant the new visitor access to every selected door
                                    for (VisitorDoorObject door : request.doors) {
                                        if (door.selected) {
                                            GrantAccess2VisitorRequest grantRequest = new GrantAccess2VisitorRequest();
                                            grantRequest.accountUIN = mRequest.account.UIN;
                                            grantRequest.outerUUID = door.UUID;
                                            // The outer UUID is the door and the inner UUID is the
                                            // new visitor's UUID from the create response.
                                            grantRequest.innerUUID = response.UUID;

                                            // One grant is posted per selected door, and each
                                            // success starts its own register call. The last chain
                                            // to register finishes the pass. If no door is
                                            // selected, nothing further is posted.
                                            mPendingDoors++;
                                            sendGrantAccess2VisitorRequest(request, grantRequest);
                                        }
                                    }
                                } else {
                                    // The server replied but reported failure, so its status is
                                    // shown as received.
                                    Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                                    Toast.makeText(mActivity, "Error: " + response.Status, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                                Toast.makeText(mActivity, "Something went wrong", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                            Toast.makeText(mActivity, "Communication error: " + responseCode, Toast.LENGTH_LONG).show();
                        }

                    }
                });
    }

    /**
     * Second step: posts one door grant and, on success, builds a registration for the same door
     * from the pass data and the grant's door UUID.
     */
    private void sendGrantAccess2VisitorRequest(final VisitorPassRequest passRequest,
                                                final GrantAccess2VisitorRequest grantRequest) {
        IDComplete.getInstance().getNetworkingService().postRequest(passRequest.account.DoorURL + grantRequest.getURL(),
                grantRequest.getJSON(), new HttpRequest.HttpCallback() {

                    @Override
                    public void backgroundTask(int responseCode, String responseText, String error) {

                    }

                    @Override
                    public void postExecuteTask(int responseCode, String responseText, String error) {
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            Log.d(getClass().getName(), "Response: " + responseText);
                            try {
                                BaseDoorResponse response = new BaseDoorResponse(responseText);
                                if (response.isSuccess()) {
                                    // send request to register pass in the system
                                    RegisterIdLokPassRequest registerRequest =
                                            new RegisterIdLokPassRequest();
                                    registerRequest.uinIdComplete = passRequest.account.UIN;
                                    registerRequest.userEmail = passRequest.email;
                                    registerRequest.userPhoneNumber = passRequest.phone;
                                    // The pass's start and end become the registration's validity
                                    // window.
                                    registerRequest.EffectiveFrom = passRequest.start;
                                    registerRequest.EffectiveTo = passRequest.end;
                                    // Ties the registration to the door whose grant just
                                    // succeeded.
                                    registerRequest.AccessPointGroupId = grantRequest.outerUUID;
                                    sendRegisterIdLokPassRequest(passRequest, registerRequest);
                                } else {
                                    // A failed grant stops the progress animation and skips
                                    // registration for this door only; calls already posted for
                                    // other doors go on.
                                    Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                                    Toast.makeText(mActivity, "Error: " + response.Status, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                                Toast.makeText(mActivity, "Something went wrong", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                            Toast.makeText(mActivity, "Communication error: " + responseCode, Toast.LENGTH_LONG).show();
                        }

                    }
                });
    }

    /**
     * Last step for each door: posts the registration and, when it is the last one outstanding,
     * finishes the pass.
     */
    private void sendRegisterIdLokPassRequest(final VisitorPassRequest passRequest,
                                              RegisterIdLokPassRequest registerRequest) {
        IDComplete.getInstance().getNetworkingService().postRequest(passRequest.account.DoorURL + registerRequest.getURL(),
                registerRequest.getJSON(), new HttpRequest.HttpCallback() {

                    @Override
                    public void backgroundTask(int responseCode, String responseText, String error) {
                    }

                    @Override
                    public void postExecuteTask(int responseCode, String responseText, String error) {
                        if (responseCode == HttpURLConnection.HTTP_OK) {
                            Log.d(getClass().getName(), "Response: " + responseText);
                            try {
                                BaseDoorResponse response = new BaseDoorResponse(responseText);
                                if (response.isSuccess()) {
                                    // Pre-decrement then test: with two doors, the first success
                                    // leaves 1 and returns silently, and the second leaves 0 and
                                    // falls through to finish.
                                    if (--mPendingDoors > 0) {
                                        return;
                                    }
                                    Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                                    // Hiding the send button keeps the finished pass from being
                                    // sent again from this screen.
                                    mSendButton.setVisibility(View.GONE);
                                    Toast.makeText(mActivity, "Visitor Pass Requested Successfully",
                                            Toast.LENGTH_LONG).show();
                                    // Goes to the home menu when a session is started, otherwise
                                    // to the login menu, through a menu selection sent by Util.
                                    if (SessionService.getInstance().isStarted()) {
                                        Util.sendMenuSelected(mContext, R.id.main_menu_home);
                                    } else {
                                        Util.sendMenuSelected(mContext, R.id.main_menu_login);
                                    }
                                } else {
                                    Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                                    Toast.makeText(mActivity, "Error: " + response.Status, Toast.LENGTH_LONG).show();
                                }
                            } catch (Exception e) {
                                Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                                Toast.makeText(mActivity, "Something went wrong", Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                            Toast.makeText(mActivity, "Communication error: " + responseCode, Toast.LENGTH_LONG).show();
                        }

                    }
                });
    }

}
