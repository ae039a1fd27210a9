/*
 * Edits the fingerprint settings: fingerprint use for login, and for a six-character PIN whose
 * field is shown while the PIN switch is on. On API 23 and above, onCreateView checks the
 * fingerprint permission, requesting it when missing, and checks for hardware with enrolled
 * prints; both switches are enabled and can be checked only when that check sets hasBiometrics. A
 * stored PIN is decrypted into the field. On OK, okClicked generates a fingerprint key if either
 * switch is on, then saves the encrypted session credentials or clears login biometrics. It then
 * validates and saves the encrypted PIN, broadcasts a settings-changed string and goes back.
 */
package com.bellato.idlok.ui.settings;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.bellato.idlok.KeysService;
import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.ui.BaseFragment;
import com.bellato.idlok.util.SettingsHelper;
import com.bellato.idlok.util.Util;

public class SettingsFingerprintFragment extends BaseFragment {

    private LinearLayout mPinCell;
    private TextView mFingerprintMessage1;
    private TextView mFingerprintMessage2;
    private Switch mLoginSwitch;
    private Switch mPinSwitch;
    private TextInputLayout mPinLayout;
    private TextInputEditText mPinEdit;

    /**
     * This code is matched in requestPermissionsResult to recognise the answer to this request.
     */
    private static final int REQUEST_PERMISSIONS_FINGERPRINT = 1003;

    /**
     * Stays false below API 23, before the permission is granted, or when the fingerprint check
     * fails, and in each of those cases both switches are disabled.
     */
    private boolean hasBiometrics = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_settings_fingerprint, container, false);

        LinearLayout loginHeader = fragmentView.findViewById(R.id.setting_fingerprint_for_login_header);
        LinearLayout pinHeader = fragmentView.findViewById(R.id.setting_fingerprint_for_pin_header);

        mPinCell = fragmentView.findViewById(R.id.setting_pin_cell);
        mFingerprintMessage1 = fragmentView.findViewById(R.id.setting_fingerprint_message_1);
        mFingerprintMessage2 = fragmentView.findViewById(R.id.setting_fingerprint_message_2);
        mLoginSwitch = fragmentView.findViewById(R.id.setting_fingerprint_for_login);
        mLoginSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mModify = true;
            }
        });
        mPinSwitch = fragmentView.findViewById(R.id.setting_fingerprint_for_pin);
        mPinSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only the row visibility follows the switch; text typed into the hidden field is
                // kept and ignored on save while the switch is off.
                mModify = true;
                mPinCell.setVisibility(isChecked ? View.VISIBLE : View.GONE);
            }
        });

        mPinLayout = fragmentView.findViewById(R.id.setting_pin_layout);
        mPinEdit = fragmentView.findViewById(R.id.setting_pin);
        mPinEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit clears an earlier length error set by okClicked and marks the screen
                // dirty. The setText of the stored PIN below also fires this, hence the reset of
                // mModify at the end of onCreateView.
                mPinLayout.setError(null);
                mPinLayout.setErrorEnabled(false);

                mModify = true;
            }
        });

        boolean useLoginBiometrics = SettingsHelper.readUseLoginBiometrics(mContext);
        boolean usePinBiometrics = SettingsHelper.readUsePinBiometrics(mContext);

        // check for fingerprint support
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // With the permission already granted, the check runs now, before the switches are
            // configured below.
            if (mContext.checkSelfPermission(Manifest.permission.USE_FINGERPRINT) == PackageManager.PERMISSION_GRANTED) {
                checkFingerprintSupport();
            }
            else {
                // The request completes later, so hasBiometrics is still false when the lines
                // below run and the switches start disabled; the answer arrives in
                // requestPermissionsResult.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.USE_FINGERPRINT},
                        REQUEST_PERMISSIONS_FINGERPRINT);
            }
        }

        loginHeader.setVisibility(hasBiometrics ? View.GONE : View.VISIBLE);
        pinHeader.setVisibility(hasBiometrics ? View.GONE : View.VISIBLE);

        mLoginSwitch.setEnabled(hasBiometrics);
        // Example: hardware with enrolled prints and a stored login flag of true gives an enabled,
        // checked switch, while no enrolled prints leaves both switches disabled and unchecked.
        // The setChecked on mPinSwitch also fires its listener, which sets the PIN row visibility.
        mLoginSwitch.setChecked(hasBiometrics & useLoginBiometrics);
        mPinSwitch.setEnabled(hasBiometrics);
        mPinSwitch.setChecked(hasBiometrics & usePinBiometrics);

        mPinCell.setVisibility((hasBiometrics & usePinBiometrics) ? View.VISIBLE : View.GONE);

        // show decrypted saved pin
        if (hasBiometrics & usePinBiometrics) {
            // The PIN is stored encrypted; a null or empty value leaves the field blank.
            String encryptedPin = SettingsHelper.readPinCode(mContext);
            if (encryptedPin != null && encryptedPin.length() > 0) {
                String pin = KeysService.tripleDesDecryptData(encryptedPin);
                mPinEdit.setText(pin);
            }
        }

        setHasOptionsMenu(true);
        setTitle(R.string.text_biometric);
        setRetainInstance(true);

        mModal = true;
        mModify = false;

        return fragmentView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.ok_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.menu_ok:
                // okClicked navigates back itself, unless the pin is invalid
                okClicked();
                result = true;
                break;

            default:
                result = super.onOptionsItemSelected(item);
                break;
        }

        return result;
    }

    /**
     * Sets hasBiometrics only when hardware is detected and at least one fingerprint is enrolled,
     * and writes a message into both message views for each failed condition; if both fail, the
     * no-enrolled message is written last and is the one shown.
     */
    private void checkFingerprintSupport() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                FingerprintManager fingerprintManager = (FingerprintManager) mContext.getSystemService(Context.FINGERPRINT_SERVICE);

                if (fingerprintManager != null) {
                    hasBiometrics = fingerprintManager.isHardwareDetected() && fingerprintManager.hasEnrolledFingerprints();
                    if (!fingerprintManager.isHardwareDetected()) {
                        mFingerprintMessage1.setText(R.string.text_fingerprint_hardware_detected);
                        mFingerprintMessage2.setText(R.string.text_fingerprint_hardware_detected);
                    }
                    if (!fingerprintManager.hasEnrolledFingerprints()) {
                        mFingerprintMessage1.setText(R.string.text_no_enrolled_fingerprints);
                        mFingerprintMessage2.setText(R.string.text_no_enrolled_fingerprints);
                    }
                }
            }
            catch (Exception e) {
                // An exception leaves hasBiometrics and the messages unchanged, and the stack
                // trace is only printed.
                e.printStackTrace();
            }
        }
    }

    //
    // "ok" click events from activity toolbar
    //
    private void okClicked() {
        // With no edits nothing is saved, and the screen just goes back.
        if (mModify) {
            SessionService session = SessionService.getInstance();

            if (mLoginSwitch.isChecked() || mPinSwitch.isChecked()) {
                // The key is created whenever either switch is on, before any credentials or PIN
                // are saved.
                KeysService.getInstance().generateFingerprintKey();
            }

            if (mLoginSwitch.isChecked()) {
                // Stores the current session's username and password, each encrypted, so login by
                // fingerprint uses whoever is signed in now.
                SettingsHelper.saveUseLoginBiometricsForUsername(
                        mContext,
                        KeysService.tripleDesEncryptData(session.username),
                        KeysService.tripleDesEncryptData(session.password));
            }
            else {
                SettingsHelper.saveDontUseLoginBiometrics(mContext);
            }

            if (mPinSwitch.isChecked()) {
                String pin = mPinEdit.getText().toString();
                // check if pin field contains 6 characters
                if (pin.length() != 6) {
                    // Example: "12345" has five characters and stops here. Returning skips the
                    // broadcast and goBackStack and leaves mModify true, but the key and the login
                    // choice are already saved, so the next OK with a corrected PIN saves
                    // everything again.
                    mPinLayout.setError(getString(R.string.text_pin_must_be_6_digits));
                    return;
                }

                SettingsHelper.saveUsePinBiometricsForPincode(
                        mContext,
                        KeysService.tripleDesEncryptData(pin));
            }
            else {
                SettingsHelper.saveDontUsePinBiometrics(mContext);
            }

            // Sent only after every value has been written, so it is never sent when the PIN check
            // fails.
            Util.sendBroadcastString(mContext, "com.bellato.idcomplete.settings.changed");
        }

        mModify = false;
        goBackStack();
    }

    @Override
    public void requestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the fingerprint request is handled. A grant reruns the hardware check, which
        // updates hasBiometrics and the message views; a denial or an empty result does nothing.
        switch (requestCode) {
            case REQUEST_PERMISSIONS_FINGERPRINT:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                    checkFingerprintSupport();
                }
                break;
        }
    }
}
