/*
 * Creates payments at StandIn and answers them in OnMessageActivity, then reads each payment's
 * status back from the server. Before every test, registerPhone registers this phone's public key;
 * open fetches the notification with GetTransactionNotification and passes its Data and Key to
 * OnMessageActivity as intent extras. The slider is confirmed by calling onSliderOK directly, the
 * PIN is typed on the num_ keys, and status reads the payment back through sendGetTransactions.
 * send and status fill in the credentials and wait on an AtomicReference set by whichever callback
 * runs.
 */
package com.bellato.idlok;

import android.content.Intent;
import android.view.View;

import com.bellato.library.IDComplete;
import com.bellato.library.model.authorizations.AuthorizationResponse;
import com.bellato.library.model.notifications.BaseNotificationParams;
import com.bellato.library.model.objects.TransactionHistoryObject;
import com.bellato.library.model.requests.AuthBaseRequest;
import com.bellato.library.model.requests.GetTransactionHistoryRequest;
import com.bellato.library.model.requests.GetTransactionNotification;
import com.bellato.library.model.requests.RegisterDeviceRequest;
import com.bellato.library.model.responses.BaseResponse;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * A payment for alice, made at the stand-in server, answered on the phone: the notification is
 * fetched as the history detail does, OnMessageActivity decrypts it with the device key, and the
 * slider and PIN send the answer.
 */
@RunWith(RobolectricTestRunner.class)
public class OnMessageActivityTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    /**
     * The phone's public key, registered as LoginFragment does, so the server can encrypt for it.
     */
    @Before
    public void registerPhone() throws Exception {
        RegisterDeviceRequest request = new RegisterDeviceRequest();
        // The push id delivers nothing in these tests: open builds the activity's intent itself.
        request.DevicePushId = "0000000000000000000000000000000000000000000000000000000000000000";
        // The key loadKey returns is turned into text for the server to encrypt notifications to.
        request.DevicePublicKey = IDComplete.getInstance().getPublicKeyAsString(IDComplete.getInstance().loadKey());
        send(request);
    }

    @Test
    public void thePaymentIsApprovedWithTheSliderAndThePin() throws Exception {
        String id = createPayment();
        Ui ui = open(id);
        // The decrypted notification must show the merchant and the amount formatted as $12.50.
        assertTrue(ui.screen(), ui.screen().contains("Shop") && ui.screen().contains("$12.50"));

        ((OnMessageActivity) ui.activity()).onSliderOK();
        ui.settle();
        enterPin(ui, "123456");

        assertTrue(ui.screen(), ui.screen().contains("Transaction approved"));
        // As read from the server, an approved payment has status 1 and a pending one 0.
        assertEquals(1, status(id));
        ui.tap("WelcomeFragment_Message");
        // Dismissing the result finishes the activity.
        assertTrue(ui.activity().isFinishing());
    }

    @Test
    public void aWrongPinShowsTheErrorAndLeavesThePaymentPending() throws Exception {
        String id = createPayment();
        Ui ui = open(id);

        ((OnMessageActivity) ui.activity()).onSliderOK();
        ui.settle();
        // A PIN other than the 123456 that approves in the first test.
        enterPin(ui, "111111");

        assertTrue(ui.screen(), ui.screen().contains("Operation failed bad secret"));
        // The refused answer leaves the payment pending.
        assertEquals(0, status(id));
    }

    /** The phone turns while the slider runs to its confirming end: no crash, and the new screen asks again. */
    @Test
    public void aRotationWhileTheSliderConfirmsShowsTheSliderAgain() throws Exception {
        Ui ui = open(createPayment());
        // The swipe moves the slider toward its confirming end; recreate then rebuilds the
        // activity as a rotation would, and the slider image must be visible again.
        AppLauncher.swipe(ui.view("OnMessageButtonImage"), 400);
        assertEquals(View.VISIBLE, ui.recreate().view("OnMessageButtonImage").getVisibility());
    }

    /** The reply's JSON keeps ASCII digits where the phone writes numbers in Persian digits. */
    @Test
    public void theReplyIsPlainJsonInAPersianLocale() throws Exception {
        Locale locale = Locale.getDefault();
        // In a Persian locale number formatting uses non-ASCII digits by default, which the
        // reply's JSON must not pick up.
        Locale.setDefault(new Locale("fa"));
        try {
            AuthorizationResponse reply = new AuthorizationResponse(new BaseNotificationParams("{\"Id\":\"a\"}"));
            reply.Version = "5.1.0";
            reply.Result = true;
            reply.Pincode = "1";
            // Result true must be written as the number 1 followed by a comma.
            assertTrue(reply.getJSON(), reply.getJSON().contains("\"Result\":1,"));
        } finally {
            // Restored even if the assertion fails, so later tests in the same JVM keep the
            // original locale.
            Locale.setDefault(locale);
        }
    }

    private static String createPayment() throws Exception {
        // Asks StandIn's test endpoint for a new pending payment and returns its Id.
        return new JSONObject(StandIn.post("/Test/CreateOperation", "{\"Username\":\"alice\",\"Type\":\"Transaction\","
                + "\"AccountUIN\":\"1000000001\",\"Amount\":\"12.50\",\"Currency\":\"USD\",\"Merchant\":\"Shop\"}")).getString("Id");
    }

    /**
     * What TransactionHistoryDetailFragment does with the GetTransactionNotification reply.
     */
    private static Ui open(String id) throws Exception {
        GetTransactionNotification request = new GetTransactionNotification();
        request.id = id;
        // The reply's Data object holds the encrypted payload under Data and its key under Key.
        JSONObject data = new JSONObject(((BaseResponse) send(request)).json).optJSONObject("Data");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OnMessageActivity.class);
        intent.putExtra("com.ipsidy.idlok.fcm.message.data", data.getString("Data"));
        intent.putExtra("com.ipsidy.idlok.fcm.message.key", data.getString("Key"));
        intent.putExtra("com.ipsidy.idlok.fcm.message.version", "5.1.0");
        // Starts OnMessageActivity with this intent.
        return new Ui(OnMessageActivity.class, intent);
    }

    private static void enterPin(Ui ui, String pin) {
        for (char digit : pin.toCharArray()) {
            ui.view("num_" + digit).performClick();
        }
        // button_ok submits the digits typed on the num_ keys.
        ui.tap("button_ok");
    }

    private static int status(String id) throws Exception {
        GetTransactionHistoryRequest request = new GetTransactionHistoryRequest();
        request.apptype = "IDComplete";
        request.username = "alice";
        request.password = "Secret123";
        request.transactionId = id;
        final AtomicReference<Object> result = new AtomicReference<>();
        IDComplete.getInstance().sendGetTransactions(request, new IDComplete.OnGetTransactionsResponseListener() {
            // Only the first transaction's Status is taken, since the request names one
            // transactionId.
            public void onSuccess(ArrayList<TransactionHistoryObject> transactions) { result.set(transactions.get(0).Status); }
            public void onFailure(int code, String message) { result.set(code + " " + message); }
        });
        // The cast fails with ClassCastException if a failure text arrived instead of a status.
        return (Integer) StandIn.await(result);
    }

    private static Object send(AuthBaseRequest request) throws Exception {
        request.apptype = "IDComplete";
        request.username = "alice";
        request.password = "Secret123";
        final AtomicReference<Object> result = new AtomicReference<>();
        IDComplete.getInstance().sendBaseRequest(request, new IDComplete.OnBaseResponseListener() {
            public void onSuccess(BaseResponse response) { result.set(response); }
            // Failures are stored as text so the assertion below shows them in its message.
            public void onProtocolFailure(String errorId, String message) { result.set(errorId + " " + message); }
            public void onNetworkFailure(int code, String message) { result.set(code + " " + message); }
        });
        Object reply = StandIn.await(result);
        // Anything but a BaseResponse fails here with the failure text as message.
        assertTrue(String.valueOf(reply), reply instanceof BaseResponse);
        return reply;
    }
}
