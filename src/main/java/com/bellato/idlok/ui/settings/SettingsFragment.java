/*
 * Builds the settings menu from five menu cells, each given a title, an image and a click listener
 * that opens a separate settings screen. Every handler creates a new fragment and passes it to
 * openNextFragment with a name string equal to its class name, so each tap opens a fresh instance.
 * Unlike the two detail screens, this one sets no retain, modal or dirty flags and handles no menu
 * items.
 */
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

        // The cell titled text_facelok opens BiometricCredentialFragment, not the fingerprint
        // screen.
        AccountMenuCell biometricCell = fragmentView.findViewById(R.id.settings_menu_biometric);
        biometricCell.setTitle(R.string.text_facelok);
        biometricCell.setImage(R.drawable.faceid);
        biometricCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                biometricView();
            }
        });

        // This title string is the same one SettingsFingerprintFragment sets as its screen title,
        // so the cell and the screen it opens share a label.
        AccountMenuCell fingerprintCell = fragmentView.findViewById(R.id.settings_menu_fingerprint);
        fingerprintCell.setTitle(R.string.text_biometric);
        fingerprintCell.setImage(R.drawable.fingerprint);
        fingerprintCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                fingerprintView();
            }
        });

        // Shares text_door_monitor with the title that SettingsDoorAccessFragment sets.
        AccountMenuCell doorAccessCell = fragmentView.findViewById(R.id.settings_menu_door_access);
        doorAccessCell.setTitle(R.string.text_door_monitor);
        doorAccessCell.setImage(R.drawable.door_menu);
        doorAccessCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doorView();
            }
        });

        AccountMenuCell changePasswordCell = fragmentView.findViewById(R.id.settings_menu_change_password);
        changePasswordCell.setTitle(R.string.text_change_password);
        changePasswordCell.setImage(R.drawable.change_password);
        changePasswordCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordView();
            }
        });

        AccountMenuCell changePinCell = fragmentView.findViewById(R.id.settings_menu_change_pin);
        changePinCell.setTitle(R.string.text_change_pin);
        changePinCell.setImage(R.drawable.change_pin);
        changePinCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pinView();
            }
        });

        // The class adds no menu items of its own, since it inflates no menu and doesn't override
        // onCreateOptionsMenu.
        setHasOptionsMenu(true);
        setTitle(R.string.text_settings);

        return fragmentView;
    }

    //
    // show account biometric view
    //
    private void biometricView() {
        // A new instance is made on every tap, and the name string passed with it is the class's
        // simple name, as in the four handlers below.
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
        // The second argument follows the same naming rule as the other handlers, matching the
        // class name exactly.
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
