package com.bellato.idlok;

import android.os.Looper;

import com.bellato.library.IDComplete;
import com.bellato.library.model.authorizations.TransactionAuthorizationParams;
import com.bellato.library.model.notifications.TransactionNotificationParams;
import com.bellato.library.model.objects.AccountObject;
import com.bellato.library.model.requests.GetTransactionNotification;
import com.bellato.library.model.requests.LoginRequest;
import com.bellato.library.model.requests.RegisterDeviceRequest;
import com.bellato.library.model.responses.AccountInfoResponse;
import com.bellato.library.model.responses.BaseResponse;
import com.bellato.library.model.responses.PingResponse;
import com.bellato.library.util.HttpRequest;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The network layer against the stand-in server, through IDComplete as IDCompleteApplication sets it up.
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceStandInTest {

    @BeforeClass
    public static void startServer() throws Exception {
        StandIn.start();
    }

    @Test
    public void pingAndStatusCheckThePassword() throws Exception {
        final AtomicReference<Object> ping = new AtomicReference<>();
        IDComplete.getInstance().sendPing(new IDComplete.OnPingResponseListener() {
            public void onSuccess(PingResponse response) { ping.set(response.ProtocolVersion); }
            public void onFailure(int code, String message) { ping.set(code + " " + message); }
        });
        assertEquals("5.1.0", await(ping));

        AtomicReference<Object> status = new AtomicReference<>();
        IDComplete.getInstance().sendGetStatus(login("alice", "Secret123"), statusListener(status));
        ArrayList<String> uins = new ArrayList<>();
        for (AccountObject account : ((AccountInfoResponse) await(status)).Accounts) {
            uins.add(account.UIN);
        }
        assertEquals("[1000000001, 2000000001]", uins.toString());

        status.set(null);
        IDComplete.getInstance().sendGetStatus(login("alice", "wrong"), statusListener(status));
        assertEquals("E_USER_PASSWORD_NOT_MATCH", await(status));
    }

    @Test
    public void aPaymentReachesThePhoneEncryptedAndIsApprovedWithThePin() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        RegisterDeviceRequest register = new RegisterDeviceRequest();
        register.apptype = "IDComplete";
        register.username = "alice";
        register.password = "Secret123";
        register.DevicePushId = "0000000000000000000000000000000000000000000000000000000000000000";
        register.DevicePublicKey = IDComplete.getInstance().getPublicKeyAsString(keys);
        assertEquals(0, ((BaseResponse) send(register)).Result);

        String id = new JSONObject(StandIn.post("/Test/CreateOperation", "{\"Username\":\"alice\",\"Type\":\"Transaction\","
                + "\"AccountUIN\":\"1000000001\",\"Amount\":\"12.50\",\"Currency\":\"USD\",\"Merchant\":\"Shop\","
                + "\"ConfirmationLevel\":1}")).getString("Id");
        GetTransactionNotification fetch = new GetTransactionNotification();
        fetch.apptype = "IDComplete";
        fetch.username = "alice";
        fetch.password = "Secret123";
        fetch.id = id;
        JSONObject data = new JSONObject(((BaseResponse) send(fetch)).json).getJSONObject("Data");
        TransactionNotificationParams payment = new TransactionNotificationParams(
                IDComplete.getInstance().decryptPushMessage(keys, data.getString("Data"), data.getString("Key")));
        assertEquals(0, new BigDecimal("12.50").compareTo(payment.Amount));
        assertEquals("Shop", payment.Merchant);

        TransactionAuthorizationParams approval = new TransactionAuthorizationParams(payment);
        approval.Version = "5.1.0";
        approval.Result = true;
        approval.Pincode = "123456";
        final AtomicReference<Object> reply = new AtomicReference<>();
        IDComplete.getInstance().getNetworkingService().postRequest(
                RuntimeEnvironment.getApplication().getString(R.string.idcomplete_service_url) + approval.getURL(),
                approval.getJSON(), new HttpRequest.HttpCallback() {
                    public void backgroundTask(int code, String body, String error) { }
                    public void postExecuteTask(int code, String body, String error) { reply.set(body); }
                });
        assertEquals(0, new JSONObject((String) await(reply)).getInt("Result"));
    }

    @Test
    public void anUnreachableServerGivesMinusOneAndAReadableError() throws Exception {
        final AtomicReference<Object> failure = new AtomicReference<>();
        IDComplete.getInstance().getNetworkingService().postRequest("https://backend.example:1/Ping", "",
                new HttpRequest.HttpCallback() {
                    public void backgroundTask(int code, String body, String error) { }
                    public void postExecuteTask(int code, String body, String error) { failure.set(code + " " + error); }
                });
        String text = (String) await(failure);
        assertTrue(text, text.startsWith("-1 ") && text.length() > 4);
    }

    private static LoginRequest login(String username, String password) {
        LoginRequest request = new LoginRequest();
        request.apptype = "IDComplete";
        request.username = username;
        request.password = password;
        return request;
    }

    private static IDComplete.OnLoginResponseListener statusListener(final AtomicReference<Object> result) {
        return new IDComplete.OnLoginResponseListener() {
            public void onSuccess(AccountInfoResponse response) { result.set(response); }
            public void onProtocolFailure(String errorId, String message) { result.set(errorId); }
            public void onNetworkFailure(int code, String message) { result.set(code + " " + message); }
        };
    }

    private static Object send(com.bellato.library.model.requests.BaseRequest request) throws Exception {
        final AtomicReference<Object> result = new AtomicReference<>();
        IDComplete.getInstance().sendBaseRequest(request, new IDComplete.OnBaseResponseListener() {
            public void onSuccess(BaseResponse response) { result.set(response); }
            public void onProtocolFailure(String errorId, String message) { result.set(errorId + " " + message); }
            public void onNetworkFailure(int code, String message) { result.set(code + " " + message); }
        });
        return await(result);
    }

    /**
     * The reply comes on a pool thread and is delivered through the paused main looper.
     */
    private static Object await(AtomicReference<Object> result) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 20000;
        while (result.get() == null && System.currentTimeMillis() < deadline) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result.get();
    }
}
