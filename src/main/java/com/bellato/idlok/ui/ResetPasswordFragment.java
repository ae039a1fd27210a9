/*
 * Collects a username, a new password with confirmation, a phone number, a date of birth and a
 * secret phrase. It checks them when the OK menu item is tapped and sends a ResetPasswordRequest
 * through the inherited sendRequest. Every text watcher marks the form as modified, and most also
 * clear their field's error, so an error shown by okClicked disappears once that field is edited.
 * The date of birth lives in dob and changes only through the date picker. The phone number is
 * prefilled from the device when READ_SMS is granted, either right away or after a later
 * permission result. A successful reset sends the user to the login menu.
 */
package com.bellato.idlok.ui;

import android.Manifest;
import android.app.DatePickerDialog;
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
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Toast;

import com.bellato.idlok.R;
import com.bellato.idlok.ui.components.PhoneEdit;
import com.bellato.idlok.util.Util;
import com.bellato.library.model.requests.ResetPasswordRequest;

import java.util.Calendar;
import java.util.Date;

public class ResetPasswordFragment extends BaseFragment {
    /**
     * Request code passed to requestPermissions and matched in requestPermissionsResult.
     */
    final private static int REQUEST_PERMISSIONS_READ_SMS = 1002;

    private View fragment;
    private TextInputLayout mUsernameLayout;
    private TextInputLayout mPasswordLayout;
    private TextInputLayout mConfirmPasswordLayout;
    private TextInputLayout mDateOfBirthLayout;
    private TextInputLayout mSecretLayout;
    private EditText mUsername;
    private EditText mPassword;
    private EditText mConfirmPassword;
    private PhoneEdit mPhone;
    private EditText mDateOfBirth;
    private EditText mSecret;
    /**
     * Sent as request.dob. It starts as the current date and time and is replaced only in the date
     * picker callback, so an untouched field sends the view's creation time.
     */
    private Date dob;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_reset_password, container, false);

        // Must be set before the date text below is formatted from it.
        dob = new Date();
        mUsernameLayout = fragment.findViewById(R.id.reset_password_username_layout);
        mPasswordLayout = fragment.findViewById(R.id.reset_password_password_layout);
        mConfirmPasswordLayout = fragment.findViewById(R.id.reset_password_confirm_password_layout);
        mDateOfBirthLayout = fragment.findViewById(R.id.reset_password_date_of_birth_layout);
        mSecretLayout = fragment.findViewById(R.id.reset_password_secret_layout);

        mUsername = fragment.findViewById(R.id.reset_password_username);
        mPassword = fragment.findViewById(R.id.reset_password_password);
        mConfirmPassword = fragment.findViewById(R.id.reset_password_confirm_password);
        mDateOfBirth = fragment.findViewById(R.id.reset_password_date_of_birth);
        mPhone = fragment.findViewById(R.id.reset_password_phone);
        mSecret = fragment.findViewById(R.id.reset_password_secret);

        // The username, password, confirmation and secret watchers share one pattern: mark mModify
        // and hide that field's error.
        mUsername.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mModify = true;
                mUsernameLayout.setErrorEnabled(false);
                mUsernameLayout.setError(null);
            }
        });
        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mModify = true;
                mPasswordLayout.setErrorEnabled(false);
                mPasswordLayout.setError(null);
            }
        });
        mConfirmPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mModify = true;
                mConfirmPasswordLayout.setErrorEnabled(false);
                mConfirmPasswordLayout.setError(null);
            }
        });
        // Opening on both click and focus covers a first tap, which may only give the field focus,
        // as well as later taps on a field that is already focused.
        mDateOfBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateDialog();
            }
        });
        mDateOfBirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showDateDialog();
                }
            }
        });
        // The phone watcher only marks the form modified; the phone error is set on the PhoneEdit
        // itself and is not cleared here.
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
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mModify = true;
                mSecretLayout.setErrorEnabled(false);
                mSecretLayout.setError(null);
            }
        });

        setHasOptionsMenu(true);
        setTitle(R.string.text_reset_password);
        // Uses the device's short date format, the same one the picker callback applies.
        mDateOfBirth.setText(android.text.format.DateFormat.getDateFormat(getActivity()).format(dob));

        // Before Android 6.0 the permission comes with installation, so the number is read at
        // once. From 6.0 on, it is read only if already granted; otherwise a runtime request is
        // made and the number waits for requestPermissionsResult.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(
                    getActivity(), Manifest.permission.READ_SMS);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                // Requested through the activity with code 1002; the phone field stays as it is
                // until requestPermissionsResult sees a grant for that code.
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_SMS},
                        REQUEST_PERMISSIONS_READ_SMS);
            } else {
                mPhone.setPhoneNumber(Util.getPhoneNumber(mContext));
            }
        } else {
            mPhone.setPhoneNumber(Util.getPhoneNumber(mContext));
        }

        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.ok_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /** Respond to the user tapping on an action bar item. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Starts as true so the OK item is reported as handled; any other item takes the base
        // class's answer.
        boolean result = true;
        switch(item.getItemId())
        {
            case R.id.menu_ok:
                okClicked();
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * Each call builds a new picker preset to today, not to the current dob.
     */
    void showDateDialog() {
        final Calendar c = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(),
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePicker view, int year,
                                          int monthOfYear, int dayOfMonth) {
                        final Calendar newDate = Calendar.getInstance();
                        // monthOfYear is zero-based like Calendar.MONTH, so it passes through
                        // unchanged; the time-of-day fields stay those of the moment the date was
                        // picked.
                        newDate.set(year, monthOfYear, dayOfMonth);
                        dob = newDate.getTime();

                        mDateOfBirth.setText(android.text.format.DateFormat.getDateFormat(getActivity()).format(dob));
                        mDateOfBirthLayout.setErrorEnabled(false);
                        mDateOfBirthLayout.setError(null);
                        mModify = true;
                        // Moves on to the secret field, the next one to fill in.
                        mSecret.requestFocus();
                    }
                }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    /**
     * Checks the fields in a fixed order and shows only the first failure, so fixing one can
     * reveal the next. For example, username "ann" with secret "abc12345" passes the secret check,
     * and an empty phone then stops it there. The date of birth is never checked.
     */
    void okClicked() {
        String username = mUsername.getText().toString();
        String password = mPassword.getText().toString();
        String confirmpassword = mConfirmPassword.getText().toString();
        String phone = mPhone.getPhoneNumber();
        String secret = mSecret.getText().toString();

        if (username.length() == 0) {
            mUsernameLayout.setErrorEnabled(true);
            mUsernameLayout.setError(getString(R.string.text_username_cannot_be_empty));
        } else if (secret.length() < 8) {
            mSecretLayout.setErrorEnabled(true);
            mSecretLayout.setError(getString(R.string.text_enter_secret_phrase_min_8));
        } else if (phone.length() == 0) {
            mPhone.setError(getString(R.string.text_phone_number_cannot_be_empty));
        } else if (password.length() == 0) {
            mPasswordLayout.setErrorEnabled(true);
            mPasswordLayout.setError(getString(R.string.text_password_cannot_be_empty));
        } else if (confirmpassword.length() == 0) {
            mConfirmPasswordLayout.setErrorEnabled(true);
            mConfirmPasswordLayout.setError(getString(R.string.text_confirm_password_field_cannot_be_empty));
        } else if (password.compareTo(confirmpassword) != 0) {
            mConfirmPasswordLayout.setErrorEnabled(true);
            mConfirmPasswordLayout.setError(getString(R.string.text_passwords_do_not_match));
        } else {
            ResetPasswordRequest request = new ResetPasswordRequest();
            request.apptype = "IDComplete";
            request.username = username;
            request.password = password;
            request.phoneNumber = phone;
            request.dob = dob;
            request.secret = secret;

            sendRequest(request, R.string.text_password_reset_failed);
        }
    }

    /**
     * Runs the base handling first, then confirms with a toast and selects the login menu item so
     * the user can sign in with the new password.
     */
    @Override
    protected void operationSucceeded() {
        super.operationSucceeded();

        Log.d(this.getClass().getName(), "Password successfully reseted");
        Toast.makeText(mActivity, R.string.text_password_reset_successful, Toast.LENGTH_SHORT).show();
        Util.sendMenuSelected(mContext, R.id.main_menu_login);
    }

    /**
     * Runs the base handling first, then only logs and shows a toast; the form keeps its entries.
     */
    @Override
    protected void operationCanceled() {
        super.operationCanceled();

        Log.d(this.getClass().getName(), "Operation successfully canceled");
        Toast.makeText(mActivity, R.string.text_operation_successfully_canceled, Toast.LENGTH_SHORT).show();
    }

    /**
     * Only code 1002 is handled; a denial or an empty result leaves the phone field unchanged.
     */
    @Override
    public void requestPermissionsResult(int permsRequestCode,@NonNull String[] permissions, @NonNull int[] grantResult) {
        switch (permsRequestCode) {
            case REQUEST_PERMISSIONS_READ_SMS:
                if (grantResult.length > 0 && grantResult[0] == PackageManager.PERMISSION_GRANTED) {
                    mPhone.setPhoneNumber(Util.getPhoneNumber(mContext));
                }
                break;
        }
    }
}
