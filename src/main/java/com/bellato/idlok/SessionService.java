/*
 * Holds the signed-in user's session as one process-wide object: credentials, account info,
 * biometric credential and a queue of broadcast strings. init must run first with the application,
 * because every broadcast and settings call uses the context it stores. startUser fills the
 * session and starts three server refreshes (biometric credential, door access, custom
 * operations), whose callbacks write back into the shared fields and announce changes as broadcast
 * strings. updateInfo fetches account info again with the stored credentials and repeats the door
 * and custom-operation refreshes, and finish clears the credentials and announces the end.
 */
package com.bellato.idlok;

import android.content.Context;
import android.util.Log;

import com.bellato.idlok.model.data.AddAccountParams;
import com.bellato.idlok.model.requests.dooraccess.CheckDoorAccountsRequest;
import com.bellato.idlok.util.SettingsHelper;
import com.bellato.idlok.util.Util;
import com.bellato.library.IDComplete;
import com.bellato.library.model.objects.AccountObject;
import com.bellato.library.model.objects.BiometricCredentialObject;
import com.bellato.library.model.requests.CreateUserRequest;
import com.bellato.library.model.requests.GetBiometricCredentialRequest;
import com.bellato.library.model.requests.GetCustomOperationsRequest;
import com.bellato.library.model.requests.LoginRequest;
import com.bellato.library.model.responses.AccountInfoResponse;
import com.bellato.library.model.responses.BaseResponse;
import com.bellato.library.model.responses.BiometricCredentialResponse;
import com.bellato.library.model.responses.GetCustomOperationsResponse;
import com.bellato.library.model.responses.PingResponse;
import com.bellato.library.util.HttpRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SessionService
{
    /**
     * Created when the class loads; getInstance always returns this same object, so all state
     * below is shared by every caller.
     */
    private static SessionService ourInstance = new SessionService();

    public String username;
    public String password;
    public AddAccountParams brivoData;
    public CreateUserRequest createUserRequest;
    public BiometricCredentialObject biometric;

    public AccountInfoResponse info;

    private boolean sessionStarted;

    public PingResponse ping;

    /**
     * Makes repeated init calls no-ops, so a later call keeps the first application and does not
     * wipe the credentials, info or queued notifications; only close clears it.
     */
    private boolean initDone = false;
    private Context mContext = null;
    private IDCompleteApplication mApplication = null;

    /**
     * Created only in init, so addNotification or sendNotifications before init throws a
     * NullPointerException when it synchronizes on null.
     */
    private ArrayList<String> notifications;

    private SessionService() {

    }

    public static SessionService getInstance(){
        return ourInstance;
    }

    public void init(IDCompleteApplication app){
        if (!initDone){
            this.mApplication = app;
            this.mContext = app.getApplicationContext();
            this.sessionStarted = false;
            this.username = null;
            this.password = null;
            this.info = null;
            this.notifications = new ArrayList<String>();
            this.initDone = true;
        }
    }

    /**
     * Ends any session and then clears initDone, so the next init rebinds the application and
     * resets info and the notification queue.
     */
    public void close (){
        finish();
        initDone = false;
    }

    /**
     * If any argument is null, nothing changes and no broadcast is sent. sessionStarted is set
     * before the update calls because updateBiometricCredential and updateDoorsAccountInfo return
     * early unless it is true.
     */
    public void startUser(String username, String password, AccountInfoResponse info){
        if (username != null && password != null && info != null) {
            this.username = username;
            this.password = password;
            this.info = info;
            this.sessionStarted = true;
            // Persist the user name
            SettingsHelper.startSessionForUsername(this.mContext, username);
            updateBiometricCredential();
            updateDoorsAccountInfo();
            updateCustomOperations();
            Util.sendBroadcastString(mContext, "com.bellato.idcomplete.session.started");
        }
    }

    /**
     * Acts only while a session is started, so a second call sends no second broadcast. info and
     * ping are kept, and updateCustomOperations checks info rather than sessionStarted.
     */
    public void finish(){
        if (this.sessionStarted) {
            this.sessionStarted = false;
            this.username = null;
            this.password = null;
            this.brivoData = null;
            this.biometric = null;
            Util.sendBroadcastString(mContext, "com.bellato.idcomplete.session.finished");
        }
    }

    public Boolean isStarted() {return sessionStarted;}

    /**
     * Does nothing without a session; the progress animation is stopped on success and on both
     * failure paths, so a start broadcast is always matched by a stop.
     */
    public void updateInfo() {
        if (this.sessionStarted) {
            Util.sendBroadcastString(mContext, "com.bellato.idcomplete.start.progress.animation");
            LoginRequest request = new LoginRequest();
            request.apptype = "IDComplete";
            request.username = this.username;
            request.password = this.password;
            IDComplete.getInstance().sendGetStatus(request, new IDComplete.OnLoginResponseListener() {
                @Override
                public void onSuccess(AccountInfoResponse response) {
                    Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                    // info is replaced before the door and custom-operation refreshes, because
                    // both read the account list from it.
                    info = response;
                    updateDoorsAccountInfo();
                    updateCustomOperations();
                    Util.sendBroadcastString(mContext, "com.bellato.idcomplete.account.info.updated");
                }
                @Override
                public void onProtocolFailure(String error, String message) {
                    Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");

                }
                @Override
                public void onNetworkFailure(int error, String message) {
                    Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                }
            });
        }
    }

    /**
     * The "biometric.updated" broadcast is sent from the finally block, so it goes out after any
     * success response, even one that fails to parse; the two failure callbacks leave biometric
     * unchanged and send nothing.
     */
    public void updateBiometricCredential() {
        if (this.sessionStarted) {
            GetBiometricCredentialRequest request = new GetBiometricCredentialRequest();
            request.apptype = "IDComplete";
            request.username = this.username;
            request.password = this.password;
            IDComplete.getInstance().sendBaseRequest(request, new IDComplete.OnBaseResponseListener() {
                @Override
                public void onSuccess(BaseResponse response) {
                    try {
                        // This local named info is the parsed credential response and hides the
                        // info field inside this callback.
                        BiometricCredentialResponse info = new BiometricCredentialResponse(response.json);
                        if (info.credential != null && info.credential.isValid()) {
                            // valid credential, save it
                            biometric = info.credential;
                        } else {
                            // Invalid or missing, reset it
                            biometric = null;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    finally {
                        Util.sendBroadcastString(mContext, "com.bellato.idcomplete.biometric.updated");
                    }
                }

                @Override
                public void onProtocolFailure(String error, String message) {
                }

                @Override
                public void onNetworkFailure(int error, String message) {
                }
            });
        }
    }

    /**
     * Compares UINs ignoring case and returns the first match; returns null when info or its
     * account list is missing or nothing matches.
     */
    public AccountObject getAccountByUIN(String uin){
        if (info!=null && info.Accounts != null){
            for (AccountObject a : info.Accounts){
                if (a.UIN.equalsIgnoreCase(uin))
                    return a;
            }
        }
        return null;
    }

    public void addNotification(String notification){
        synchronized (notifications) {
            notifications.add(notification);
        }
    }

    /**
     * Broadcasts queued strings in the order they were added, then clears the queue so each is
     * sent once; holding the lock makes addNotification wait until the flush ends.
     */
    public void sendNotifications(){
        synchronized (notifications) {
            for (String n : notifications) {
                Util.sendBroadcastString(mContext, n);
            }
            notifications.clear();
        }
    }

    /**
     * Relies on info being non-null while a session is started, which startUser guarantees by
     * refusing a null info.
     */
    private void updateDoorsAccountInfo(){
        if (this.sessionStarted) {
            CheckDoorAccountsRequest request = new CheckDoorAccountsRequest();
            request.Accounts = this.info.Accounts;
            IDComplete.getInstance().getNetworkingService().postRequest(request.getURL(), request.getJSON(), new HttpRequest.HttpCallback() {
                @Override
                public void backgroundTask(int respCode, String data, String error) {
                    // Responses other than 200 skip parsing; postExecuteTask still runs and
                    // re-reads the saved door-account count for the beacon decision.
                    if (respCode == HttpURLConnection.HTTP_OK){
                        Log.d(getClass().getName(),"Response: " + data);
                        try {
                            // Parse the array of objects, each with "uinIdComplete" and "URL"
                            JSONObject object = new JSONObject(data);
                            JSONArray array = object.optJSONArray("data");
                            if (array != null){
                                for (int i=0; i<array.length();i++) {
                                    object = array.optJSONObject(i);
                                    // Missing keys give the empty default, so an entry lacking
                                    // either "uinIdComplete" or "URL" is skipped; for example
                                    // {"uinIdComplete":"A1","URL":"u"} marks the account with UIN
                                    // "a1" as having door "u".
                                    String accountUIN = object.optString("uinIdComplete", "");
                                    String accountURL = object.optString("URL" , "");
                                    if (accountUIN != null && accountUIN.length() > 0 && accountURL != null && accountURL.length() >0){
                                        // Get the actual account object for this UIN
                                        AccountObject account = getAccountByUIN(accountUIN);
                                        // UINs that match no account in info are ignored. HasDoors
                                        // is only ever set to true here, so an account marked by
                                        // an earlier response stays marked.
                                        if (account != null) {
                                            account.HasDoors = true;
                                            account.DoorURL = accountURL;
                                        }
                                    }
                                }
                            }
                            // Saves every account whose HasDoors is true after this pass, so the
                            // saved list can also hold accounts marked by earlier responses.
                            ArrayList<AccountObject> list = new ArrayList<AccountObject>();
                            for (AccountObject a : info.Accounts){
                                if (a.HasDoors)
                                    list.add(a);
                            }
                            SettingsHelper.saveAccessAccountsList(mContext, list);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                @Override
                public void postExecuteTask(int respCode, String data, String error) {
                    try {
                        if (mApplication != null) {
                            // Only init beacon monitoring if we have connections that allow to unlock doors
                            // and the user has enabled auto unlocking
                            boolean useBeacons = SettingsHelper.readUseBeaconMonitor(mContext) && SettingsHelper.readAccessAccountsCount(mContext) > 0;
                            if (useBeacons) {
                                mApplication.initBeaconsMonitor();
                            } else {
                                mApplication.stopBeaconsMonitor();
                            }
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Sends one request per account whose CustomerName is non-empty, so two accounts with the same
     * customer name cause two requests.
     */
    private void updateCustomOperations(){
        if (this.info != null && this.info.Accounts != null){
            for (final AccountObject account : this.info.Accounts){
                if (account.CustomerName != null && account.CustomerName.length() > 0){
                    // Might have custom operations
                    downloadCustomOperationsForCustomer(account);
                }
            }
        }
    }

    private void downloadCustomOperationsForCustomer(final AccountObject account){
        GetCustomOperationsRequest request = new GetCustomOperationsRequest();
        request.apptype = "IDComplete";
        request.username = this.username;
        request.password = this.password;
        request.customername = account.CustomerName;
        IDComplete.getInstance().sendBaseRequest(request, new IDComplete.OnBaseResponseListener() {
            @Override
            public void onSuccess(BaseResponse response) {
                try {
                    GetCustomOperationsResponse ops = new GetCustomOperationsResponse(response.json);
                    // Appends to the account's existing list rather than replacing it, so a second
                    // download for the same account object adds the operations again.
                    account.CustomOperations.addAll(ops.CustomOperations);
                    Log.d(getClass().getName(), "Custom Operations updated for " + account.CustomerName);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onProtocolFailure(String error, String message) {
            }

            @Override
            public void onNetworkFailure(int error, String message) {
            }
        });
    }
}
