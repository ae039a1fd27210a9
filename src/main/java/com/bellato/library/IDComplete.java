/*
 * Singleton entry point for the library. `init` stores the Android context and service base URL
 * and builds the security and networking services. The key methods then pass a single fixed
 * keystore alias to `SecurityService`. The request methods post JSON to the base URL joined with
 * each request's path, and they turn the HTTP result into listener callbacks. The services live in
 * static fields that only `init` fills, so call `getInstance().init(...)` before any other method.
 */
package com.bellato.library;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.bellato.library.model.objects.TransactionHistoryObject;
import com.bellato.library.model.requests.BaseRequest;
import com.bellato.library.model.requests.GetTransactionHistoryRequest;
import com.bellato.library.model.requests.LoginRequest;
import com.bellato.library.model.requests.PingRequest;
import com.bellato.library.model.responses.AccountInfoResponse;
import com.bellato.library.model.responses.BaseResponse;
import com.bellato.library.model.responses.GetTransactionHistoryResponse;
import com.bellato.library.model.responses.PingResponse;
import com.bellato.library.util.HttpRequest;
import com.bellato.library.util.NetworkingService;
import com.bellato.library.util.SecurityService;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyPair;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class IDComplete {

    //*****************************************
    // Private variables
    //*****************************************

    private static IDComplete ourInstance = new IDComplete();

    /**
     * Guards `init` so only the first call takes effect. `close` clears it, which lets the next
     * `init` rebuild the services.
     */
    private boolean mInitDone = false;

    /**
     * Every key operation uses this alias, so `generateKey` and `loadKey` refer to the same stored
     * key pair.
     */
    private static final String APPLICATION_KEY_NAME = "com.bellato.idcomplete.key";

    private Context mContext = null;

    private String mServiceURL = null;

    private static CookieManager mCookieManager = null;

    /**
     * Static and replaced on each `init` that takes effect. Every method that uses it fails until
     * `init` has run.
     */
    private static SecurityService mSecurityService;

    private static NetworkingService mNetworkingService;

    /**
     * HTTP 200 with `Result` 0 calls `onSuccess`. A nonzero `Result` or an unparsable body calls
     * `onProtocolFailure`. Any other HTTP code calls `onNetworkFailure` with that code.
     */
    public interface OnBaseResponseListener {
        void onSuccess(BaseResponse baseResponse);
        void onProtocolFailure(String errorID, String errorMessage);
        void onNetworkFailure(int errorCode, String errorMessage);
    }

    public interface OnLoginResponseListener {
        void onSuccess(AccountInfoResponse baseResponse);
        void onProtocolFailure(String errorID, String errorMessage);
        void onNetworkFailure(int errorCode, String errorMessage);
    }

    /**
     * A single failure callback covers both outcomes: the HTTP code for non-200 replies, or -1
     * when the body cannot be parsed.
     */
    public interface OnPingResponseListener {
        void onSuccess(PingResponse pingResponse);
        void onFailure(int errorCode, String errorMessage);
    }

    public interface OnGetTransactionsResponseListener {
        void onSuccess(ArrayList<TransactionHistoryObject> transactions);
        void onFailure(int errorCode, String errorMessage);
    }

    //*****************************************
    // Lifecycle
    //*****************************************

    private IDComplete() {
    }

    public static IDComplete getInstance() {
        return ourInstance;
    }

    /**
     * Calls after the first one, until `close`, ignore their arguments and just return the
     * instance. If `mNetworkingService.init` throws, the flag stays false, so `init` can be
     * retried, but the context, URL and services have already been replaced.
     */
    public IDComplete init(Context context, String serviceURL, String certificate) throws KeyManagementException, NoSuchAlgorithmException {
        if (!mInitDone) {
            mContext = context;
            mServiceURL = serviceURL;
            mSecurityService = new SecurityService();
            mNetworkingService = new NetworkingService();
            mNetworkingService.init(certificate);
            mInitDone = true;
        }
        return ourInstance;
    }

    /**
     * Only clears the flag. The context and services stay set, and the next `init` replaces them.
     */
    public void close() {
        mInitDone = false;
        return;
    }

    //*****************************************
    // Support for key management
    //*****************************************

    public KeyPair generateKey() throws InvalidAlgorithmParameterException, NoSuchProviderException, NoSuchAlgorithmException {
        // Needs `mContext`, which is only set by `init`.
        return mSecurityService.generateKey(mContext,APPLICATION_KEY_NAME);
    }

    /**
     * May return null, so callers must check the result before using it.
     */
    public @Nullable KeyPair loadKey() throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException {
        return mSecurityService.loadKey(APPLICATION_KEY_NAME);
    }

    public String getPublicKeyAsString(KeyPair keyPair) {
        return mSecurityService.getPublicKeyAsString(keyPair);
    }

    public String decryptPushMessage(KeyPair keyPair, String data, String signature) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException,
            NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException {

        return mSecurityService.decryptPushMessage(keyPair, data, signature);
    }

    public byte[] getSignedData(KeyPair keyPair, byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        return mSecurityService.getSignedData(keyPair, data);
    }

    public byte[] getHash(byte[] data) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        return mSecurityService.getHash(data);
    }

    //*****************************************
    // Public functions
    //*****************************************

    public void sendPing(@NonNull final OnPingResponseListener listener) {
        final PingRequest request = new PingRequest();

        // The ping has no payload, so an empty string is posted as the body.
        mNetworkingService.postRequest(mServiceURL + request.getURL(), "", new HttpRequest.HttpCallback() {
            @Override
            public void backgroundTask(int responseCode, String response, String error) {
            }

            @Override
            public void postExecuteTask(int responseCode, String response, String error) {
                // Only exactly 200 counts as success. Other 2xx codes go to `onFailure` with that
                // code.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        final PingResponse pingResponse = new PingResponse(response);

                        listener.onSuccess(pingResponse);

                    } catch (Exception e) {
                        // -1 marks a local failure, not an HTTP code. An exception thrown by the
                        // listener's own `onSuccess` is caught here too and reported through
                        // `onFailure`.
                        listener.onFailure(-1,e.getMessage());
                    }
                } else {
                    listener.onFailure(responseCode, error);
                }
            }
        });
    }

    public void sendGetStatus(@NonNull final LoginRequest request, @NonNull final OnLoginResponseListener listener) {

        // Reuses the generic HTTP and `Result` handling, then converts only the success payload.
        sendBaseRequest(request, new OnBaseResponseListener() {

            @Override
            public void onSuccess(BaseResponse baseResponse) {
                try {
                    // Builds the account model from the `Info` field of a successful base
                    // response. A parse error there becomes a protocol failure.
                    final AccountInfoResponse model = new AccountInfoResponse(baseResponse.Info);
                    listener.onSuccess(model);

                } catch (Exception e) {
                    // An empty error ID tells the caller the failure came from local parsing, not
                    // from a server error code.
                    listener.onProtocolFailure("",e.getMessage());
                }
            }

            @Override
            public void onProtocolFailure(String errorID, String errorMessage) {
                listener.onProtocolFailure(errorID,errorMessage);
            }

            @Override
            public void onNetworkFailure(int errorCode, String errorMessage) {
                listener.onNetworkFailure(errorCode,errorMessage);
            }
        });
    }

    public void sendGetTransactions(@NonNull final GetTransactionHistoryRequest request, @NonNull final OnGetTransactionsResponseListener listener) {

        mNetworkingService.postRequest(mServiceURL + request.getURL(), request.getJSON(), new HttpRequest.HttpCallback() {
            @Override
            public void backgroundTask(int responseCode, String response, String error) {
            }

            @Override
            public void postExecuteTask(int responseCode, String response, String error) {
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    try {
                        final GetTransactionHistoryResponse responseObject = new GetTransactionHistoryResponse(response);

                        // `Result` 0 means success. Otherwise the server's error text is sent with
                        // -1, the same code used for parse errors.
                        if (responseObject.Result == 0) {
                            listener.onSuccess(responseObject.Transactions);
                        } else {
                            listener.onFailure(-1,responseObject.Error());
                        }


                    } catch (Exception e) {
                        listener.onFailure(-1,e.getMessage());
                    }
                } else {
                    listener.onFailure(responseCode, error);
                }
            }
        });
    }

    public void sendBaseRequest(@NonNull BaseRequest request, @NonNull final OnBaseResponseListener listener) {

        mNetworkingService.postRequest(mServiceURL + request.getURL(), request.getJSON(), new HttpRequest.HttpCallback() {
            @Override
            public void backgroundTask(int responseCode, String response, String error) {
            }

            @Override
            public void postExecuteTask(int responseCode, String response, String error) {
                // Guards against a null listener even though the parameter is marked `@NonNull`.
                if (listener != null) {
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        try {
                            final BaseResponse baseResponse = new BaseResponse(response);

                            if (baseResponse.Result == 0) {
                                listener.onSuccess(baseResponse);
                            } else {
                                // Passes the server's error ID and text through unchanged.
                                listener.onProtocolFailure(baseResponse.ErrorId, baseResponse.Error());
                            }
                        } catch (Exception e) {
                            listener.onProtocolFailure("",e.getMessage());
                        }
                    } else {
                        listener.onNetworkFailure(responseCode, error);
                    }
                }
            }
        });
    }

    //*****************************************
    // Accessors
    //*****************************************

    public NetworkingService getNetworkingService() {
        return mNetworkingService;
    }

    //*****************************************
    // Private functions
    //*****************************************

    private String getErrorStringFromResourcesByResponse(Context context, BaseResponse response) {

        String errorMessage = "";

        try {
            // `getIdentifier` returns 0 when no string resource has the name `ErrorId`. For
            // example, an ErrorId with no matching resource falls back to the server's text.
            int stringId = context.getResources().getIdentifier(response.ErrorId, "string", context.getPackageName());
            if (stringId != 0) {
                errorMessage = context.getString(stringId);
            } else {
                errorMessage = response.Error();
            }

        } catch (Exception e) {
            // Any exception during the lookup also falls back to the server's error text.
            errorMessage = response.Error();
        }

        return errorMessage;
    }


}
