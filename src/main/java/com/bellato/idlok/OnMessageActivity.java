/*
 * Turns one encrypted push message into a confirmation screen and posts the user's answer.
 * readMessage decrypts the intent extras with the device key, picks the notification and reply
 * classes from the JSON Type and stores five display texts; onCreate then shows a read error, an
 * expiry error or the slider. The slider and PIN callbacks end in sendReply, which checks expiry
 * again, fills in the reply, posts it and shows the result or an error. Every screen change goes
 * through showFragment; only the error screen is put on the back stack, and when that stack
 * empties onBackStackChanged closes the activity.
 */
package com.bellato.idlok;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.bellato.idlok.model.authorizations.AppAddAccountAuthorizationParams;
import com.bellato.idlok.model.authorizations.AppCustomOperationAuthorizationParams;
import com.bellato.idlok.model.authorizations.AppPreAuthAuthorizationParams;
import com.bellato.idlok.model.authorizations.AppSetPolicyAuthorizationParams;
import com.bellato.idlok.model.authorizations.AppTransactionAuthorizationParams;
import com.bellato.idlok.model.authorizations.AppTransactionNotificationParams;
import com.bellato.idlok.ui.ErrorFragment;
import com.bellato.idlok.ui.PinFragment;
import com.bellato.idlok.ui.ResponseResultFragment;
import com.bellato.idlok.ui.SliderFragment;
import com.bellato.idlok.ui.ToolbarFragment;
import com.bellato.idlok.util.Util;
import com.bellato.library.IDComplete;
import com.bellato.library.model.authorizations.AuthorizationResponse;
import com.bellato.library.model.notifications.AddAccountNotificationParams;
import com.bellato.library.model.notifications.BaseNotificationParams;
import com.bellato.library.model.notifications.CustomOperationNotificationParams;
import com.bellato.library.model.notifications.InformationNotificationParams;
import com.bellato.library.model.notifications.PreAuthNotificationParams;
import com.bellato.library.model.notifications.SetPolicyNotificationParams;
import com.bellato.library.model.objects.AccountObject;
import com.bellato.library.model.responses.BaseResponse;
import com.bellato.library.util.HttpRequest;

import java.net.HttpURLConnection;
import java.util.Date;

import org.json.JSONObject;

/**
 * Shows a decrypted push notification and posts the user's answer. The slider approves or
 * rejects; an approval that the notification's ConfirmationLevel guards asks for the PIN first.
 * The result or the error closes the screen through the close.on.message broadcast.
 */
public class OnMessageActivity extends AppCompatActivity implements SliderFragment.OnSliderFragmentInteractionListener,
        PinFragment.OnPinFragmentInteractionListener, FragmentManager.OnBackStackChangedListener {

    /**
     * Its before check against the current time decides whether the message may still be shown and
     * answered. Stays null when readMessage fails, and mError is set then.
     */
    private BaseNotificationParams mNotification;
    /**
     * Null for an Information notification, which has nothing to answer.
     */
    private AuthorizationResponse mReply;
    /**
     * Read from the extras, or empty when absent; it is copied into the reply.
     */
    private String mVersion;
    /**
     * Set when decryption, parsing or the Type fails; onCreate checks it before anything else.
     */
    private String mError;
    /**
     * The five texts handed to SliderFragment; what each holds depends on the Type, e.g. for
     * SetPolicy the amount slot holds the policy name.
     */
    private String mTitle, mAmount, mInfo1, mInfo2, mInfo3;

    /**
     * Lets any part of the app close this screen through the close.on.message broadcast.
     */
    private BroadcastReceiver mCloseReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_on_message);

        mCloseReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        LocalBroadcastManager.getInstance(this).registerReceiver(mCloseReceiver,
                new IntentFilter("com.bellato.idcomplete.close.on.message"));
        // Needed so that popping the error screen finishes the activity.
        getFragmentManager().addOnBackStackChangedListener(this);

        // The message is read again after a recreation; the fragment manager restores the screen.
        readMessage(getIntent());
        if (savedInstanceState == null) {
            // The logo spins while the reply is sent.
            getFragmentManager().beginTransaction().add(R.id.on_message_toolbar_logo, new ToolbarFragment()).commit();
            if (mError != null) {
                showError(mError);
            } else if (!mNotification.before(new Date())) {
                showError(getString(R.string.text_operation_expired));
            } else {
                showSlider();
            }
        }
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mCloseReceiver);
        getFragmentManager().removeOnBackStackChangedListener(this);
        super.onDestroy();
    }

    /**
     * Decrypts the extras with the device key and builds the notification and its reply by Type.
     */
    private void readMessage(Intent intent) {
        // The data and key extras go to decryptPushMessage together with the stored device key;
        // any exception there or in the parsing below is caught and becomes mError.
        String data = intent.getStringExtra("com.ipsidy.idlok.fcm.message.data");
        String key = intent.getStringExtra("com.ipsidy.idlok.fcm.message.key");
        mVersion = intent.getStringExtra("com.ipsidy.idlok.fcm.message.version");
        if (mVersion == null) {
            mVersion = "";
        }

        try {
            IDComplete idComplete = IDComplete.getInstance();
            String json = idComplete.decryptPushMessage(idComplete.loadKey(), data, key);
            // A missing Type gives an empty string, which matches no branch and ends in the
            // unknown-type error.
            String type = new JSONObject(json).optString("Type", "");

            if (type.equalsIgnoreCase("Transaction")) {
                AppTransactionNotificationParams notification = new AppTransactionNotificationParams(json);
                mNotification = notification;
                mReply = new AppTransactionAuthorizationParams(notification);
                // The amount is formatted with its currency only when present; otherwise the slot
                // is empty.
                String amount = notification.Amount != null ? Util.formatCurrency(notification.Amount, notification.Currency) : "";
                // The same layouts as the transaction history: Custom 3 joins both texts, other
                // custom codes show their second text in place of the amount.
                if (notification.Custom == 0) {
                    // Custom 0: the merchant is the title and the formatted amount is shown.
                    setTexts(notification.Merchant, amount, notification.Customer, accountName(notification.Account), null);
                } else if (notification.Custom == 3) {
                    // Custom 3: e.g. Custom1 "Parking" and Custom2 "Level 2" give the title
                    // "Parking Level 2", still with the amount.
                    setTexts(notification.Custom1 + " " + notification.Custom2, amount, notification.Customer, accountName(notification.Account), null);
                } else {
                    // Any other code: Custom1 is the title, Custom2 takes the amount slot and the
                    // amount is not shown.
                    setTexts(notification.Custom1, notification.Custom2, notification.Customer, accountName(notification.Account), null);
                }
            } else if (type.equalsIgnoreCase("PreAuthorization")) {
                PreAuthNotificationParams notification = new PreAuthNotificationParams(json);
                // The parser leaves NotificationType unset: the Subtype "Delete" cancels a
                // pre-authorization, any other one adds it.
                notification.NotificationType = notification.Subtype.equalsIgnoreCase("Delete") ?
                        PreAuthNotificationParams.PreAuthNotificationType.PreAuthDeleteNotification :
                        PreAuthNotificationParams.PreAuthNotificationType.PreAuthAddNotification;
                mNotification = notification;
                mReply = new AppPreAuthAuthorizationParams(notification);
                // Title from the add or delete string, the name in the amount slot, the range as
                // "min - max", the period only when both dates exist, then the account.
                setTexts(getString(notification.NotificationType == PreAuthNotificationParams.PreAuthNotificationType.PreAuthDeleteNotification ?
                                R.string.text_delete_pre_authorization : R.string.text_add_pre_authorization),
                        notification.Name,
                        Util.formatDecimal(notification.MinAmount) + " - " + Util.formatDecimal(notification.MaxAmount),
                        notification.StartDate != null && notification.EndDate != null ?
                                Util.humanReadablePeriod(notification.StartDate, notification.EndDate) : null,
                        accountName(notification.UIN));
            } else if (type.equalsIgnoreCase("SetPolicy")) {
                SetPolicyNotificationParams notification = new SetPolicyNotificationParams(json);
                mNotification = notification;
                mReply = new AppSetPolicyAuthorizationParams(notification);
                // The policy name takes the amount slot; the account is the first info line.
                setTexts(getString(R.string.text_on_message_set_policy), notification.PolicyName, accountName(notification.UIN), null, null);
            } else if (type.equalsIgnoreCase("AddAccount")) {
                AddAccountNotificationParams notification = new AddAccountNotificationParams(json);
                mNotification = notification;
                mReply = new AppAddAccountAuthorizationParams(notification);
                // The account UIN is shown as received, not looked up in the session.
                setTexts(getString(R.string.text_add_account), notification.AccountName, notification.CustomerName, notification.AccountUIN, null);
            } else if (type.equalsIgnoreCase("CustomOperation")) {
                CustomOperationNotificationParams notification = new CustomOperationNotificationParams(json);
                mNotification = notification;
                mReply = new AppCustomOperationAuthorizationParams(notification);
                setTexts(notification.Title, notification.Message, notification.Info1, notification.Info2, notification.Info3);
            } else if (type.equalsIgnoreCase("Information")) {
                InformationNotificationParams notification = new InformationNotificationParams(json);
                mNotification = notification;
                // No reply is built, so mReply stays null and the slider offers only a tap that
                // closes the screen.
                setTexts(notification.Title, notification.Message, notification.Info1, notification.Info2, notification.Info3);
            } else {
                // The unknown Type is named in the error text.
                mError = getString(R.string.text_on_message_unknown_type, type);
            }
        } catch (Exception e) {
            // Falls back to toString when the exception has no message, so the error screen always
            // has some text.
            mError = e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    private void setTexts(String title, String amount, String info1, String info2, String info3) {
        mTitle = title;
        mAmount = amount;
        mInfo1 = info1;
        mInfo2 = info2;
        mInfo3 = info3;
    }

    /**
     * The account's display name when the session knows the account, else the UIN itself.
     */
    private String accountName(String uin) {
        // An account the session does not know gives null, and the UIN is shown instead.
        AccountObject account = SessionService.getInstance().getAccountByUIN(uin);
        return account != null ? account.Name : uin;
    }

    private void showFragment(Fragment fragment, boolean addToBackStack) {
        android.app.FragmentTransaction ft = getFragmentManager().beginTransaction();
        ft.replace(R.id.on_message_container, fragment);
        if (addToBackStack) {
            ft.addToBackStack(null);
        }
        // Replies arrive from a network callback, possibly after the state was saved, when a plain
        // commit would throw; the loss is accepted.
        ft.commitAllowingStateLoss();
    }

    private void showSlider() {
        // An Information notification only needs to be seen: one tap closes it.
        showFragment(SliderFragment.newInstance(mReply == null, mTitle, mAmount, mInfo1, mInfo2, mInfo3), false);
    }

    /**
     * The error screen goes on the back stack because its hint pops it; popping it leaves this
     * screen (onBackStackChanged).
     */
    private void showError(String message) {
        showFragment(ErrorFragment.newInstance(message), true);
    }

    @Override
    public void onBackStackChanged() {
        // Only the error screen is ever on the stack, so this fires when it is popped.
        if (getFragmentManager().getBackStackEntryCount() == 0) {
            finish();
        }
    }

    @Override
    public void onSliderOK() {
        // An Information message has nothing to answer; the tap just closes the screen.
        if (mReply == null) {
            finish();
        } else if (mNotification.ConfirmationLevel >= 1) {
            // The PIN screen replaces the slider without a back stack entry, so onPinCancel has to
            // show the slider again itself.
            showFragment(new PinFragment(), false);
        } else {
            sendReply(true, "");
        }
    }

    @Override
    public void onSliderCancel() {
        // A rejection never asks for the PIN.
        sendReply(false, "");
    }

    @Override
    public void onPinOK(String pin) {
        sendReply(true, pin);
    }

    @Override
    public void onPinCancel() {
        // Back to the choice; the slider answers only once, so a new one is shown.
        showSlider();
    }

    private void sendReply(final boolean accept, String pin) {
        // Checked again because the user may have waited past the limit after the slider appeared.
        if (!mNotification.before(new Date())) {
            showError(getString(R.string.text_operation_expired));
            return;
        }

        // The reply carries the choice, the message version and the PIN, empty when none was asked
        // for.
        mReply.Result = accept;
        mReply.Version = mVersion;
        mReply.Pincode = pin;

        final Context context = this;
        // The toolbar logo starts spinning; the callback stops it first, whatever the outcome.
        Util.sendBroadcastString(context, "com.bellato.idcomplete.start.progress.animation");
        // The reply's own URL is relative and is appended to the service base.
        IDComplete.getInstance().getNetworkingService().postRequest(getString(R.string.idcomplete_service_url) + mReply.getURL(),
                mReply.getJSON(), new HttpRequest.HttpCallback() {
                    @Override
                    public void backgroundTask(int responseCode, String response, String error) {
                    }

                    @Override
                    public void postExecuteTask(int responseCode, String response, String error) {
                        Util.sendBroadcastString(context, "com.bellato.idcomplete.stop.progress.animation");
                        // The answer may arrive after the screen was closed, e.g. by the close
                        // broadcast; then no fragment is shown.
                        if (isFinishing() || isDestroyed()) {
                            return;
                        }
                        // A non-200 status shows the transport error text.
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            showError(error);
                            return;
                        }
                        try {
                            BaseResponse baseResponse = new BaseResponse(response);
                            // Result 0 means the server accepted the answer; any other value is
                            // turned into a message by Util.errorIdToMessage from ErrorId and the
                            // response's error text.
                            if (baseResponse.Result == 0) {
                                showResult(accept);
                            } else {
                                showError(Util.errorIdToMessage(context, baseResponse.ErrorId, baseResponse.Error()));
                            }
                        } catch (Exception e) {
                            // A body that cannot be parsed shows the exception's message.
                            showError(e.getMessage());
                        }
                    }
                });
    }

    private void showResult(boolean accept) {
        if (accept) {
            // Only an approval may add a session notification, and only when the reply supplies
            // one.
            String notification = mReply.getOKNotification();
            if (notification != null) {
                SessionService.getInstance().addNotification(notification);
                SessionService.getInstance().sendNotifications();
            }
        }
        // The result replaces the current screen without a back stack entry, coloured as done for
        // an approval and as cancelled for a rejection.
        showFragment(ResponseResultFragment.newInstance(accept ? mReply.getOKMessage(this) : mReply.getCancelMessage(this),
                accept ? R.color.colorCorporateDone : R.color.colorCorporateCancel), false);
    }
}
