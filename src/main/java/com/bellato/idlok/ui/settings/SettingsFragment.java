package com.bellato.idlok.ui.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bellato.idlok.R;
import com.bellato.idlok.ui.BaseFragment;
import com.bellato.idlok.ui.components.AccountMenuCell;

public class SettingsFragment extends BaseFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragmentView = inflater.inflate(R.layout.fragment_settings, container, false);

        AccountMenuCell mBiometric = (AccountMenuCell) fragmentView.findViewById(R.id.settings_menu_biometric);
        mBiometric.setTitle(R.string.text_facelok);
        mBiometric.setImage(R.drawable.faceid);
        mBiometric.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                biometricView();
            }
        });

        AccountMenuCell mFingerprint = (AccountMenuCell) fragmentView.findViewById(R.id.settings_menu_fingerprint);
        mFingerprint.setTitle(R.string.text_biometric);
        mFingerprint.setImage(R.drawable.fingerprint);
        mFingerprint.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fingerprintView();
            }
        });

        AccountMenuCell mDoorAccess = (AccountMenuCell) fragmentView.findViewById(R.id.settings_menu_door_access);
        mDoorAccess.setTitle(R.string.text_door_monitor);
        mDoorAccess.setImage(R.drawable.door_menu);
        mDoorAccess.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doorView();
            }
        });

        AccountMenuCell mChangePassword = (AccountMenuCell) fragmentView.findViewById(R.id.settings_menu_change_password);
        mChangePassword.setTitle(R.string.text_change_password);
        mChangePassword.setImage(R.drawable.change_password);
        mChangePassword.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordView();
            }
        });

        AccountMenuCell mChangePIN = (AccountMenuCell) fragmentView.findViewById(R.id.settings_menu_change_pin);
        mChangePIN.setTitle(R.string.text_change_pin);
        mChangePIN.setImage(R.drawable.change_pin);
        mChangePIN.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinView();
            }
        });

        setHasOptionsMenu(true);
        setTitle(R.string.text_settings);

        return fragmentView;
    }

    //
    // show account biometric view
    //
    private void biometricView() {
        BiometricCredentialFragment biometricCredentialFragment = new BiometricCredentialFragment();
        openNextFragment(biometricCredentialFragment, "BiometricCredentialFragment");
    }

    //
    // show account fingerprint view
    //
    private void fingerprintView() {
        SettingsFingerprintFragment settingsFingerprintFragment = new SettingsFingerprintFragment();
        openNextFragment(settingsFingerprintFragment, "SettingsFingerprintFragment");
    }

    //
    // show account door view
    //
    private void doorView() {
        SettingsDoorAccessFragment settingsDoorAccessFragment = new SettingsDoorAccessFragment();
        openNextFragment(settingsDoorAccessFragment, "SettingsDoorAccessFragment");
    }

    //
    // show account change password view
    //
    private void passwordView() {
        ChangePasswordFragment changePasswordFragment = new ChangePasswordFragment();
        openNextFragment(changePasswordFragment, "ChangePasswordFragment");
    }

    //
    // show account change pin view
    //
    private void pinView() {
        ChangePinFragment changePinFragment = new ChangePinFragment();
        openNextFragment(changePinFragment, "ChangePinFragment");
    }
}
