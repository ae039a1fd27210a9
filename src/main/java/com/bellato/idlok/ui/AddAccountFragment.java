/*
 * Collects the fields for adding an account (UIN, PAK, phone, an optional date of birth and a
 * secret) and submits them as an AddAccountRequest. When SessionService holds pending
 * AddAccountParams, onCreateView fills the form from them once and clears them; otherwise it tries
 * to fill the phone number from the device, asking for READ_SMS first on API 23 and up. Text
 * watchers and the date picker set mModify and clear the error on the edited field, and okClicked,
 * reached from the button or the menu, validates the fields in order before calling sendRequest.
 * The scan menu item asks for camera permission, launches the scanner, and onActivityResult puts
 * the scanned code into the UIN field.
 */
package com.bellato.idlok.ui;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.Toast;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.model.data.AddAccountParams;
import com.bellato.idlok.scaner.SimpleScannerActivity;
import com.bellato.idlok.ui.components.PhoneEdit;
import com.bellato.idlok.ui.components.UbuntuEditText;
import com.bellato.idlok.util.Util;
import com.bellato.library.model.requests.AddAccountRequest;

import java.util.Calendar;
import java.util.Date;

/**
 * Uses the inherited mModify, mContext, mActivity, sendRequest and goBackStack, and overrides the
 * operation callbacks that report the outcome of sendRequest.
 */
public class AddAccountFragment extends BaseFragment {
    private View fragment;

    private UbuntuEditText mUIN;
    private TextInputLayout mUINLayout;
    private UbuntuEditText mPAK;
    private TextInputLayout mPAKLayout;
    private UbuntuEditText mDateOfBirth;
    private TextInputLayout mDateOfBirthLayout;
    private PhoneEdit mPhone;
    private UbuntuEditText mSecret;
    private TextInputLayout mSecretLayout;
    /**
     * Stays null until it is set from the prefill or the date picker; okClicked does not require
     * it, so a null value goes into the request as is.
     */
    private Date dob;

    /**
     * Each request code routes one callback: READ_SMS and camera results arrive in
     * requestPermissionsResult, and the scanner result arrives in onActivityResult.
     */
    private static final int REQUEST_PERMISSIONS_READ_SMS = 1002;
    private static final int REQUEST_BARCODE = 1003;
    private static final int ZXING_CAMERA_PERMISSION = 1004;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_add_account, container, false);

        mUINLayout = fragment.findViewById(R.id.add_account_uin_layout);
        mPAKLayout = fragment.findViewById(R.id.add_account_pak_layout);
        mDateOfBirthLayout = fragment.findViewById(R.id.add_account_date_of_birth_layout);
        mSecretLayout = fragment.findViewById(R.id.add_account_secret_layout);

        mUIN = fragment.findViewById(R.id.add_account_uin);
        mPAK = fragment.findViewById(R.id.add_account_pak);
        mDateOfBirth = fragment.findViewById(R.id.add_account_date_of_birth);
        mPhone = fragment.findViewById(R.id.add_account_phone);
        mSecret = fragment.findViewById(R.id.add_account_secret);

        Button okBtn = fragment.findViewById(R.id.add_account_ok_button);
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                okClicked();
            }
        });

        // Prefill path: the pending parameters are used instead of the device phone number.
        if (SessionService.getInstance().brivoData != null) {
            AddAccountParams addAccountParams = SessionService.getInstance().brivoData;
            mUIN.setText(addAccountParams.UIN);
            // A field stays editable only when its prefilled value is empty, so supplied values
            // are locked; each string is expected to be non-null because length() is called on it
            // directly.
            mUIN.setEnabled(addAccountParams.UIN.length() == 0);
            mPAK.setText(addAccountParams.PAK);
            mPAK.setEnabled(addAccountParams.PAK.length() == 0);
            mPhone.setPhoneNumber(addAccountParams.Phone);
            mPhone.setEnabled(addAccountParams.Phone.length() == 0);
            mSecret.setText(addAccountParams.Secret);
            mSecret.setEnabled(addAccountParams.Secret.length() == 0);
            // A supplied date is kept in dob and still sent, but its section is hidden, so the
            // user cannot change it.
            if (addAccountParams.DateOfBirth != null) {
                dob = addAccountParams.DateOfBirth;
                // hide date of birth section
                fragment.findViewById(R.id.add_account_date_of_birth_section).setVisibility(View.GONE);
            }
            // The setText calls above run before the watchers are attached, so they do not set
            // mModify; it is set here by hand.
            mModify = true;
            // Clearing the parameters makes the prefill one-shot, so a later onCreateView takes
            // the permission path instead.
            SessionService.getInstance().brivoData = null;

        } else if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // The request goes through the activity; the answer is handled in
                // requestPermissionsResult under REQUEST_PERMISSIONS_READ_SMS, which fills the
                // phone if access is granted.
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.READ_SMS}, REQUEST_PERMISSIONS_READ_SMS);
            } else {
                mPhone.setPhoneNumber(Util.getPhoneNumber(mContext));
            }
        } else {
            mPhone.setPhoneNumber(Util.getPhoneNumber(mContext));
        }

        mUIN.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Any edit counts as a change and removes the "required" error that okClicked may
                // have shown.
                mModify = true;
                mUINLayout.setErrorEnabled(false);
                mUINLayout.setError(null);
            }
        });

        mPAK.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mModify = true;
                mPAKLayout.setErrorEnabled(false);
                mPAKLayout.setError(null);
            }
        });

        // A tap opens the picker even when the field already has focus, which the focus listener
        // alone would miss.
        mDateOfBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateDialog();
            }
        });

        mDateOfBirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // Only gaining focus opens the dialog; losing focus does nothing.
                if (hasFocus)
                    showDateDialog();
            }
        });

        mPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mModify = true;
            }
        });

        mSecret.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                mModify = true;
                mSecretLayout.setErrorEnabled(false);
                mSecretLayout.setError(null);
            }
        });

        // Shows a prefilled date in the locale's short format, or nothing when dob is null.
        mDateOfBirth.setText(dob != null ? DateFormat.getDateFormat(getActivity()).format(dob) : "");

        // Without this call onCreateOptionsMenu is not invoked, and neither the scan item nor the
        // OK menu item appears.
        setHasOptionsMenu(true);
        setTitle(R.string.text_add_account);

        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.add_account_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two handled items; any other id goes to the superclass.
        switch (item.getItemId()) {
            case R.id.menu_scan_code:
                scanQRCode();
                break;

            case R.id.menu_ok:
                okClicked();
                break;

            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void scanQRCode() {
        // Uses the same runtime-permission pattern as READ_SMS: on API 23 and up, a missing CAMERA
        // grant defers the scan until requestPermissionsResult sees ZXING_CAMERA_PERMISSION
        // granted.
        if (Build.VERSION.SDK_INT >= 23) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.CAMERA);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(),
                        new String[]{Manifest.permission.CAMERA}, ZXING_CAMERA_PERMISSION);
            } else {
                openScanActivity();
            }
        } else {
            openScanActivity();
        }
    }

    private void openScanActivity() {

        Intent intent = new Intent(getActivity(), SimpleScannerActivity.class);
        // Started from the fragment so the result comes back to this fragment's onActivityResult
        // tagged REQUEST_BARCODE.
        startActivityForResult(intent, REQUEST_BARCODE);
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_BARCODE:
                    // The scanner returns the code in the "scannedCode" extra; setText fires the
                    // UIN watcher, so mModify is set and any UIN error is cleared.
                    String scannedQRCode = data.getStringExtra("scannedCode");
                    mUIN.setText(scannedQRCode);
                    break;
            }
        } else
            Log.d(this.getClass().getName(), "Warning: activity result not ok");
    }

    @Override
    public void requestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_READ_SMS:
                // An empty grantResults array is treated like a denial; a denial leaves the phone
                // field unchanged, and for the camera no scanner opens.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mPhone.setPhoneNumber(Util.getPhoneNumber(mContext));
                }
                break;

            case ZXING_CAMERA_PERMISSION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    openScanActivity();
                }
                break;

            default:
                break;
        }
    }

    void showDateDialog() {
        // Start from the current date, or the chosen date of birth if set
        Calendar c = Calendar.getInstance();
        // The dialog opens on the stored date if there is one, otherwise on today.
        if (dob != null)
            c.setTime(dob);

        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year, int monthOfYear,
                                          int dayOfMonth) {
                        // Only year, month and day are replaced, so dob keeps the current time of
                        // day; picking 14 May 1990 at 10:30 stores 14 May 1990 10:30 local time.
                        Calendar newDate = Calendar.getInstance();
                        // monthOfYear is zero-based like Calendar.MONTH, so it is passed through
                        // unchanged.
                        newDate.set(year, monthOfYear, dayOfMonth);
                        dob = newDate.getTime();
                        mDateOfBirth.setText(DateFormat.getDateFormat(getActivity()).format(dob));
                        mDateOfBirthLayout.setErrorEnabled(false);
                        mDateOfBirthLayout.setError(null);
                        mModify = true;
                        // Moving focus away lets the focus listener open the picker again the next
                        // time the date field gains focus.
                        mSecret.requestFocus();
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    void okClicked() {
        String uin = mUIN.getText().toString();
        String pak = mPAK.getText().toString();
        String phone = mPhone.getPhoneNumber();
        String secret = mSecret.getText().toString();

        // Checks stop at the first empty field, so each tap shows at most one error; date of birth
        // and secret are not checked, and an empty secret is sent as an empty string.
        if (uin.length() == 0) {
            mUINLayout.setErrorEnabled(true);
            mUINLayout.setError(getString(R.string.text_this_field_is_required));
        } else if (pak.length() == 0) {
            mPAKLayout.setErrorEnabled(true);
            mPAKLayout.setError(getString(R.string.text_this_field_is_required));
        } else if (phone.length() == 0) {
            // The phone component reports its own error, since it has no TextInputLayout field
            // here.
            mPhone.setError(getString(R.string.text_this_field_is_required));
        } else {
            AddAccountRequest req = new AddAccountRequest();
            req.apptype = "IDComplete";
            // The request carries the session's stored username and password along with the new
            // account fields.
            req.username = SessionService.getInstance().username;
            req.password = SessionService.getInstance().password;
            req.phoneNumber = phone;
            req.dob = dob;
            req.secret = secret;
            req.uin = uin;
            req.pak = pak;

            // The string id is the failure message; success or cancellation comes back through the
            // two overrides below.
            sendRequest(req, R.string.text_account_add_failed);
        }
    }

    @Override
    protected void operationSucceeded() {
        super.operationSucceeded();
        Log.d(getClass().getName(), "Account successfully added");
        // Refreshes session info after the add, then shows a toast and returns to the previous
        // screen.
        SessionService.getInstance().updateInfo();
        Toast.makeText(mActivity, R.string.text_account_add_successful, Toast.LENGTH_SHORT).show();
        goBackStack();
    }

    @Override
    protected void operationCanceled() {
        // On cancel the fragment stays open with its fields intact, so the user can edit and
        // resubmit.
        super.operationCanceled();

        Log.d(getClass().getName(), "Operation successfully canceled");
        Toast.makeText(mActivity, R.string.text_operation_successfully_canceled, Toast.LENGTH_SHORT).show();
    }
}
