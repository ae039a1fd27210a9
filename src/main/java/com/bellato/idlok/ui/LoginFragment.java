/*
 * Shows a login form and signs the user in, either with typed credentials or, when fingerprint
 * login is enabled and the device has fingerprint hardware with enrolled prints, with credentials
 * stored encrypted in settings and released after a fingerprint check. A delayed ping checks the
 * server protocol version before any login. A successful login call either starts a session or,
 * when this phone's push token differs from the account's, offers to register the device. A
 * protocol failure reporting no registered device offers the same registration. After registration
 * succeeds the login is retried through the same click handler, and the two boolean fields set
 * during view creation decide both the button label and which login path a click takes.
 */
package com.bellato.idlok.ui;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.bellato.idlok.KeysService;
import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.util.SettingsHelper;
import com.bellato.idlok.util.Util;
import com.bellato.library.IDComplete;
import com.bellato.library.model.requests.LoginRequest;
import com.bellato.library.model.requests.RegisterDeviceRequest;
import com.bellato.library.model.responses.AccountInfoResponse;
import com.bellato.library.model.responses.PingResponse;

import java.security.KeyPair;
import java.util.Locale;

import javax.crypto.Cipher;

public class LoginFragment extends BaseFragment {
    private static final int REQUEST_PERMISSIONS_READ_SMS = 1002;

    /**
     * Tag under which the fingerprint dialog is added to the fragment manager in
     * authenticateBiometrics.
     */
    private static final String DIALOG_FRAGMENT_TAG = "FingerprintDialog";

    private TextInputLayout         mUsernameLayout;
    private TextInputLayout         mPasswordLayout;
    private EditText                mUsername;
    private EditText                mPassword;
    private Button                  mButton;

    /**
     * Read from settings once in onCreateView; fingerprint login is offered only when this and
     * hasBiometrics are both true.
     */
    private boolean                 useLoginBiometrics = false;
    /**
     * Becomes true only on API 23 or later, with USE_FINGERPRINT granted, hardware detected and at
     * least one fingerprint enrolled; otherwise it keeps its false default.
     */
    private boolean                 hasBiometrics = false;

    public LoginFragment() {
        // Required empty public constructor
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View fragment = inflater.inflate(R.layout.fragment_login, container, false);

        mUsernameLayout = fragment.findViewById(R.id.login_username_layout);
        mPasswordLayout = fragment.findViewById(R.id.login_password_lauout);

        mUsername = fragment.findViewById(R.id.login_username);
        mUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                // Editing the field clears any "cannot be empty" error that loginClick put on it.
                mUsernameLayout.setErrorEnabled(false);
                mUsernameLayout.setError(null);

                // Any edit re-evaluates the label, because the fingerprint label needs both fields
                // empty.
                updateButtonTitle();
            }
        });

        mPassword = fragment.findViewById(R.id.login_password);
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                mPasswordLayout.setErrorEnabled(false);
                mPasswordLayout.setError(null);

                updateButtonTitle();
            }
        });
        // Lets the keyboard's GO action submit the form the same way the login button does.
        mPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_GO) {
                    loginClick();
                }
                // Returns true for every editor action, not only GO, so the default handling of
                // other actions is consumed as well.
                return true;
            }
        });

        mButton = fragment.findViewById(R.id.login_button);
        mButton.setTypeface(Util.getUbuntuFont(mContext));
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loginClick();
            }
        });

        Button createAccountButton = fragment.findViewById(R.id.login_create_account);
        createAccountButton.setTypeface(Util.getUbuntuFont(mContext));
        createAccountButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                createAccountClick();
            }
        });

        Button forgotPasswordButton = fragment.findViewById(R.id.login_forgot_password);
        forgotPasswordButton.setTypeface(Util.getUbuntuFont(mContext));
        forgotPasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                forgotPasswordClick();
            }
        });

        setHasOptionsMenu(true);
        setTitle(R.string.app_name);

        // The settings flag is read before the label is first computed below, so the initial label
        // already reflects it.
        useLoginBiometrics = SettingsHelper.readUseLoginBiometrics(mContext);
        // Fingerprint support is probed only on API 23+ with the permission already granted;
        // otherwise hasBiometrics stays false and fingerprint login is never offered.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (mContext.checkSelfPermission(android.Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                checkFingerprintSupport();
            }
        }

        updateButtonTitle();

        // The ping runs 500 ms after the view is created, on the looper of the thread that created
        // this handler, not inline.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                sendPingRequest();
            }
        }, 500);

        return fragment;
    }

    private void checkFingerprintSupport() {
        FingerprintManager fingerprintManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);
        // getSystemService can return null where the service is absent; hasBiometrics then keeps
        // its previous value.
        if (fingerprintManager != null) {
            hasBiometrics = fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
        }
    }

    private void createAccountClick() {
        Util.sendMenuSelected(mContext, R.id.main_menu_create_account);
    }

    private void forgotPasswordClick() {
        Util.sendMenuSelected(mContext, R.id.main_menu_reset_password);
    }

    //region Biometrics Support
    private void updateButtonTitle() {
        String username = mUsername.getText().toString();
        String password = mPassword.getText().toString();

        if ((username.length() == 0 && password.length() == 0) && hasBiometrics && useLoginBiometrics) {
            mButton.setText(R.string.text_log_in_using_touch_id);
        } else {
            mButton.setText(R.string.text_login);
        }
    }
    //endregion

    //region Login Flow
    private void loginClick() {
        hideKeyboard();

        String username = mUsername.getText().toString();
        String password = mPassword.getText().toString();

        // The fingerprint path is tried first; otherwise the username is checked before the
        // password, so at most one field shows an error per click and no request is sent until
        // both are filled.
        if ((username.length() == 0 && password.length() == 0) && hasBiometrics && useLoginBiometrics) {
            authenticateBiometrics();
        } else if (username.length() == 0) {
            mUsernameLayout.setErrorEnabled(true);
            mUsernameLayout.setError(getString(R.string.text_username_cannot_be_empty));
        } else if (password.length() == 0) {
            mPasswordLayout.setErrorEnabled(true);
            mPasswordLayout.setError(getString(R.string.text_password_cannot_be_empty));
        } else {
            sendLoginRequest(username, password);
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    private void authenticateBiometrics() {
        String cipheredUsername = SettingsHelper.readUsername(mContext);
        String cipheredPassword = SettingsHelper.readPassword(mContext);
        // Returns without any message when either stored value is missing or empty, so the click
        // has no visible effect.
        if (cipheredUsername == null || cipheredUsername.length() == 0 || cipheredPassword == null || cipheredPassword.length() == 0) {
            return;
        }

        // Stored values are decrypted with KeysService's triple-DES helper; a null or empty result
        // also returns silently.
        final String username = KeysService.tripleDesDecryptData(cipheredUsername);
        final String password = KeysService.tripleDesDecryptData(cipheredPassword);
        if (username == null || username.length() <= 0 || password == null || password.length() <= 0) {
            return;
        }

        // At most the first four characters of the username are shown before the asterisks, e.g.
        // "alexander" gives "alex****" and "bob" gives "bob****".
        String title = String.format(Locale.getDefault(), "%s %s****", getString(R.string.text_login_with_username), username.substring(0, username.length() < 4 ? username.length() : 4));

        Cipher cipher;
        try {
            cipher = KeysService.getInstance().initFingerprintCipher();
            // A null cipher ends the attempt silently, while an exception is shown to the user in
            // a dialog.
            if (null == cipher)
            {
                return;
            }
        } catch (Exception e) {
            showMessageDialog(R.string.text_login, e.getLocalizedMessage());
            return;
        }

        FingerprintDialog fragment = new FingerprintDialog();
        fragment.setCancelable(false);
        fragment.setMessage(title);
        // Wrapping the cipher in a CryptoObject ties the fingerprint check to that cipher.
        fragment.setCryptoObject(new FingerprintManager.CryptoObject(cipher));
        fragment.setCallback(new FingerprintDialog.FingerprintDialogCallback() {
            @Override
            public void onAuthenticated() {
                // After the fingerprint is accepted, the decrypted credentials take the same
                // network path as a typed login.
                sendLoginRequest(username, password);
            }

            @Override
            public void onError(String error) {
                Toast.makeText(mActivity, error, Toast.LENGTH_LONG).show();
            }
        });
        fragment.show(getFragmentManager(), DIALOG_FRAGMENT_TAG);
    }

    //endregion

    //region Ping
    private void sendPingRequest() {
        IDComplete.getInstance().sendPing(new IDComplete.OnPingResponseListener() {
            @Override
            public void onSuccess(PingResponse response) {
                // Any protocol version not starting with "5", such as "4.2" or "6.0", shows an
                // update prompt and disables the login button for the life of this view; otherwise
                // the response is kept on the session singleton.
                if (!response.ProtocolVersion.startsWith("5")) {
                    showMessageDialog(R.string.app_name, R.string.text_please_update_app_to_the_latest_version);
                    mButton.setEnabled(false);
                } else {
                    SessionService session = SessionService.getInstance();
                    session.ping = response;
                }
            }

            @Override
            public void onFailure(int errorFlag, String errorMessage) {
            }
        });
    }
    //endregion

    //region Login Request
    private void sendLoginRequest(final String username, final String password) {
        // The start broadcast is matched by a stop broadcast at the top of each of the three
        // response callbacks.
        Util.sendBroadcastString(mContext, "com.bellato.idcomplete.start.progress.animation");

        LoginRequest request  = new LoginRequest();
        request.apptype = "IDComplete";
        request.username = username;
        request.password = password;

        IDComplete.getInstance().sendGetStatus(request, new IDComplete.OnLoginResponseListener() {
            @Override
            public void onSuccess(AccountInfoResponse response) {
                Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");
                Toast.makeText(mContext, R.string.text_login_successful, Toast.LENGTH_SHORT).show();

                String token = Util.loadGSMToken(mContext);
                // Registration is offered only when a local token exists and the server's value is
                // null or differs ignoring case, e.g. "abc" vs "ABC" counts as a match; with no
                // local token the session always starts.
                if (token.length() > 0 && (response.DevicePushId == null || response.DevicePushId.compareToIgnoreCase(token) != 0)) {
                    showDeviceRegistrationDialog(username, password);
                } else {
                    startSession(username, password, response);
                }
            }

            @Override
            public void onProtocolFailure(String errorFlag, String errorMessage) {
                Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");

                // Error flags are compared ignoring case; a missing device leads to the
                // registration prompt, a password mismatch shows a message with the username, and
                // anything else shows the server's message.
                if (errorFlag.compareToIgnoreCase("E_DEVICE_BY_APPLICATION_TYPE_NOT_FOUND") == 0) {
                    showNoDeviceDialog(username, password);
                } else if (errorFlag.compareToIgnoreCase("E_USER_PASSWORD_NOT_MATCH") == 0) {
                    showMessageDialog(R.string.text_login_failed, String.format(getString(R.string.text_user_login_failed), username));
                } else {
                    showMessageDialog(R.string.text_login_failed, errorMessage);
                }
            }

            @Override
            public void onNetworkFailure(int errorFlag, String errorMessage) {
                Util.sendBroadcastString(mContext, "com.bellato.idcomplete.stop.progress.animation");

                showMessageDialog(R.string.text_login_failed, errorMessage);
            }
        });
    }

    /**
     * Non-cancelable prompt offering to link this phone; "yes" sends the registration and the
     * negative button only dismisses, so no session is started and the user stays on the login
     * form.
     */
    private void showDeviceRegistrationDialog(final String username, final String password) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.text_important);
        alertDialog.setMessage(getString(R.string.text_would_you_like_to_register_this_phone_to_your_account));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.text_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        sendDeviceRegistrationRequest(username, password);
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.text_logout),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    /**
     * Same two-button flow as showDeviceRegistrationDialog, with a message saying registration is
     * required to continue.
     */
    private void showNoDeviceDialog(final String username, final String password) {
        final AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();

        alertDialog.setCancelable(false);
        alertDialog.setTitle(R.string.text_important);
        alertDialog.setMessage(getString(R.string.text_register_phone_to_continue));

        alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.text_yes),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();

                        sendDeviceRegistrationRequest(username, password);
                    }
                });

        alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, getString(R.string.text_logout),
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        alertDialog.show();
    }

    private void sendDeviceRegistrationRequest(String username, String password) {
        String token =  Util.loadGSMToken(mContext);

        RegisterDeviceRequest deviceRequest  = new RegisterDeviceRequest();
        deviceRequest.apptype = "IDComplete";
        deviceRequest.username = username;
        deviceRequest.password = password;
        // When no token is stored, a fixed 64-character value of zeros is sent as the push id.
        if (token.length() == 0) {
            deviceRequest.DevicePushId = "0000000000000000000000000000000000000000000000000000000000000000";
        } else {
            deviceRequest.DevicePushId = token;
        }

        try {
            // The request is sent only when a key pair is available; a null key pair and any
            // exception both show the same key-generation error.
            KeyPair keys = IDComplete.getInstance().loadKey();
            if (keys != null) {
                deviceRequest.DevicePublicKey = IDComplete.getInstance().getPublicKeyAsString(keys);

                // Hands the request, and the string id for its failure message, to the inherited
                // sendRequest.
                sendRequest(deviceRequest, R.string.text_device_registration_failed);
            }
            else {
                showMessageDialog(R.string.text_login_failed, R.string.text_error_on_keys_generation);
            }
        }
        catch (Exception e) {
            showMessageDialog(R.string.text_login_failed, R.string.text_error_on_keys_generation);
        }
    }

    private void startSession(String username, String password, AccountInfoResponse info) {
        SessionService session = SessionService.getInstance();
        // The session singleton receives the credentials together with the account info returned
        // by the login call.
        session.startUser(username, password, info);
    }
    //endregion

    @Override
    public void requestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {

    }

    /**
     * After device registration, loginClick re-reads the fields and logs in again; with both
     * fields empty and fingerprint login active it asks for the fingerprint again.
     */
    @Override
    protected void operationSucceeded() {
        Log.d(this.getClass().getName(), "Device successfully registered");
        Toast.makeText(mActivity, R.string.text_device_successfully_registered, Toast.LENGTH_SHORT).show();

        loginClick();
    }

    @Override
    protected void operationCanceled() {
        Log.d(this.getClass().getName(), "Operation successfully canceled");
        Toast.makeText(mActivity, R.string.text_operation_successfully_canceled, Toast.LENGTH_SHORT).show();
    }
}
