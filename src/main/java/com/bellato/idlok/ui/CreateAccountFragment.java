/*
 * Presents the registration form, validates it and submits a CreateUserRequest. onCreateView looks
 * up the input layouts and fields, attaches watchers that set the inherited mModify flag and clear
 * a field's error as the user types, prefills the birth date with the current date, and fills the
 * phone number from Util.getPhoneNumber once READ_SMS is available. The OK item of the options
 * menu runs okClicked. okClicked checks the fields in a fixed order and shows a single error, or
 * builds the request with the device public key from IDComplete and hands it to sendRequest. The
 * success and cancel hooks show a toast, and success also switches to the login menu entry.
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
import android.util.Patterns;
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
import com.bellato.library.IDComplete;
import com.bellato.library.model.requests.CreateUserRequest;

import java.security.KeyPair;
import java.util.Calendar;
import java.util.Date;

public class CreateAccountFragment extends BaseFragment {
    /**
     * Request code passed to requestPermissions and matched again in requestPermissionsResult, so
     * the two must agree.
     */
    private static final int REQUEST_PERMISSIONS_READ_SMS = 1002;
    /**
     * Root view inflated in onCreateView; every field lookup goes through it.
     */
    private View fragment;
    /**
     * Birth date copied into the request by okClicked; it is replaced only by the date picker's
     * callback.
     */
    private Date dob;
    private TextInputLayout mUsernameLayout;
    private TextInputLayout mPasswordLayout;
    private TextInputLayout mConfirmPasswordLayout;
    private TextInputLayout mDateOfBirthLayout;
    private TextInputLayout mEmailLayout;
    private TextInputLayout mSecretLayout;
    private TextInputLayout mPinLayout;
    private TextInputLayout mConfirmPinLayout;
    private EditText mUsername;
    private EditText mPassword;
    private EditText mConfirmPassword;
    private EditText mEmail;
    private PhoneEdit mPhone;
    private EditText mDateOfBirth;
    private EditText mSecret;
    private EditText mPin;
    private EditText mConfirmPin;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        fragment = inflater.inflate(R.layout.fragment_create_account, container, false);

        // Defaults the birth date to the moment the view is built, so a user who never opens the
        // picker registers with today's date.
        dob = new Date();
        mUsernameLayout = fragment.findViewById(R.id.create_account_username_layout);
        mPasswordLayout = fragment.findViewById(R.id.create_account_password_layout);
        mConfirmPasswordLayout = fragment.findViewById(R.id.create_account_confirm_password_layout);
        mDateOfBirthLayout = fragment.findViewById(R.id.create_account_date_of_birth_layout);
        mEmailLayout = fragment.findViewById(R.id.create_account_email_layout);
        mSecretLayout = fragment.findViewById(R.id.create_account_secret_layout);
        mPinLayout = fragment.findViewById(R.id.create_account_pin_layout);
        mConfirmPinLayout = fragment.findViewById(R.id.create_account_confirm_pin_layout);

        mUsername = fragment.findViewById(R.id.create_account_username);
        mPassword = fragment.findViewById(R.id.create_account_password);
        mConfirmPassword = fragment.findViewById(R.id.create_account_confirm_password);
        mDateOfBirth = fragment.findViewById(R.id.create_account_date_of_birth);
        mEmail = fragment.findViewById(R.id.create_account_email);
        mPhone = fragment.findViewById(R.id.create_account_phone);
        mSecret = fragment.findViewById(R.id.create_account_secret);
        mPin = fragment.findViewById(R.id.create_account_pin);
        mConfirmPin = fragment.findViewById(R.id.create_account_confirm_pin);

        // Each watcher does its work in afterTextChanged. It flags the form as modified and
        // removes any error left by an earlier okClicked, so a message disappears as soon as its
        // field is edited.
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

        // Both a click and gaining focus open the picker, so the field is reached by a tap or by
        // focus moving to it.
        mDateOfBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });

        mDateOfBirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showDateDialog();
                }
            }
        });

        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mModify = true;
                mEmailLayout.setErrorEnabled(false);
                mEmailLayout.setError(null);
            }
        });

        // Only marks the form modified, because the phone error is set through mPhone.setError in
        // okClicked and not through a TextInputLayout.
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

        mPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mModify = true;
                mPinLayout.setErrorEnabled(false);
                mPinLayout.setError(null);
                // Once the PIN reaches six characters, the length okClicked requires, focus moves
                // to the confirmation field. Longer input stays in this field and fails validation
                // later.
                if (s.length() == 6) {
                    mConfirmPin.requestFocus();
                }
            }
        });

        mConfirmPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                mModify = true;
                mConfirmPinLayout.setErrorEnabled(false);
                mConfirmPinLayout.setError(null);
            }
        });

        // onCreateOptionsMenu, which adds the OK item, runs only because of this flag.
        setHasOptionsMenu(true);
        setTitle(R.string.text_create_profile);
        // Shows the default birth date in the locale's short date format, using the same formatter
        // as the picker callback.
        mDateOfBirth.setText(android.text.format.DateFormat.getDateFormat(getActivity()).format(dob));


        // Below Android M the number is read at once. From M on it is read now only if READ_SMS is
        // already granted; otherwise it is read in requestPermissionsResult after the user
        // answers.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_SMS);
            if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_SMS}, REQUEST_PERMISSIONS_READ_SMS);
            } else {
                mPhone.setPhoneNumber(Util.getPhoneNumber(mContext));
            }
        } else {
            mPhone.setPhoneNumber(Util.getPhoneNumber(mContext));
        }

        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds menu_ok, which onOptionsItemSelected turns into okClicked.
        inflater.inflate(R.menu.ok_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // menu_ok is consumed here and returns true; any other item goes to the superclass, whose
        // result is returned.
        boolean result = true;
        switch (item.getItemId()) {
            case R.id.menu_ok:
                okClicked();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * Opens a date picker preset to the current date, not to the stored dob. When a date is
     * picked, dob takes that day, with the time of day taken from the moment of picking because
     * only year, month and day are set. The callback then shows the date in the locale format,
     * clears the field error, marks the form modified and moves focus to email.
     */
    void showDateDialog() {
        Calendar newCalendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                Calendar newDate = Calendar.getInstance();
                // monthOfYear is zero-based like Calendar.MONTH, so it is passed straight through;
                // picking 5 March gives monthOfYear 2.
                newDate.set(year, monthOfYear, dayOfMonth);
                dob = newDate.getTime();

                mDateOfBirth.setText(android.text.format.DateFormat.getDateFormat(getActivity()).format(dob));
                mDateOfBirthLayout.setErrorEnabled(false);
                mDateOfBirthLayout.setError(null);
                mModify = true;
                mEmail.requestFocus();
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    /**
     * Reads every field once, then either marks the first invalid one or sends the registration.
     */
    void okClicked() {
        String username = mUsername.getText().toString();
        String password = mPassword.getText().toString();
        String confirmpassword = mConfirmPassword.getText().toString();
        String email = mEmail.getText().toString();
        String phone = mPhone.getPhoneNumber();
        String secret = mSecret.getText().toString();
        String pin = mPin.getText().toString();
        String confirmpin = mConfirmPin.getText().toString();

        // The checks form one else-if chain, so each tap marks only the first failing field. For
        // example, an empty username together with a 4-character secret shows only the username
        // error. An empty email skips the pattern check. The secret needs at least 8 characters,
        // the PIN and its confirmation need exactly 6, and both password and PIN pairs must match
        // exactly through compareTo.
        if (username.length() == 0) {
            mUsernameLayout.setErrorEnabled(true);
            mUsernameLayout.setError(getString(R.string.text_username_cannot_be_empty));
        } else if (password.length() == 0) {
            mPasswordLayout.setErrorEnabled(true);
            mPasswordLayout.setError(getString(R.string.text_password_cannot_be_empty));
        } else if (confirmpassword.length() == 0) {
            mConfirmPasswordLayout.setErrorEnabled(true);
            mConfirmPasswordLayout.setError(getString(R.string.text_confirm_password_field_cannot_be_empty));
        } else if (password.compareTo(confirmpassword) != 0) {
            mConfirmPasswordLayout.setErrorEnabled(true);
            mConfirmPasswordLayout.setError(getString(R.string.text_passwords_do_not_match));
        } else if (email.length() != 0 && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailLayout.setErrorEnabled(true);
            mEmailLayout.setError(getString(R.string.text_email_address_is_invalid));
        } else if (phone.length() == 0) {
            mPhone.setError(getString(R.string.text_phone_number_cannot_be_empty));
        } else if (secret.length() < 8) {
            mSecretLayout.setErrorEnabled(true);
            mSecretLayout.setError(getString(R.string.text_enter_secret_phrase_min_8));
        } else if (pin.length() != 6) {
            mPinLayout.setErrorEnabled(true);
            mPinLayout.setError(getString(R.string.text_pin_must_be_6_digits));
        } else if (confirmpin.length() != 6) {
            mConfirmPinLayout.setErrorEnabled(true);
            mConfirmPinLayout.setError(getString(R.string.text_confirm_new_pin_cannot_be_empty));
        } else if (pin.compareTo(confirmpin) != 0) {
            mConfirmPinLayout.setErrorEnabled(true);
            mConfirmPinLayout.setError(getString(R.string.text_pins_do_not_match));
        } else {
            // All checks passed, so the request is filled from the values read above and from dob,
            // which is set even if the picker was never used.
            CreateUserRequest request = new CreateUserRequest();
            request.apptype = "IDComplete";
            request.username = username;
            request.password = password;
            request.email = email;
            request.phoneNumber = phone;
            request.dob = dob;
            request.secret = secret;
            request.pincode = pin;
            String token = Util.loadGSMToken(mContext);
            if (token.length() == 0) {
                token = "0000000000000000000000000000000000000000000000000000000000000000";
            }
            request.devicePushId = token;

            // The public key comes from the key pair IDComplete loads. A null pair shows the
            // key-generation error dialog. Any exception thrown while loading, converting or
            // sending ends in a short registration-failed toast instead.
            try {

                KeyPair keyPair = IDComplete.getInstance().loadKey();
                if (keyPair != null) {

                    request.devicePublicKey = IDComplete.getInstance().getPublicKeyAsString(keyPair);

                    // The registration-failed text resource is passed to sendRequest together with
                    // the request.
                    sendRequest(request, R.string.text_registration_failed);

                } else {
                    showMessageDialog(R.string.text_registration_failed, R.string.text_error_on_keys_generation);
                }
            } catch (Exception e) {
                Toast.makeText(mActivity, R.string.text_registration_failed, Toast.LENGTH_SHORT).show();
            }

        }
    }

    @Override
    protected void operationSucceeded() {
        super.operationSucceeded();

        Log.d(getClass().getName(), "Account successfully created");
        Toast.makeText(mActivity, R.string.text_account_successfully_created, Toast.LENGTH_SHORT).show();
        Util.sendMenuSelected(mContext, R.id.main_menu_login);
    }

    @Override
    protected void operationCanceled() {
        super.operationCanceled();

        Log.d(getClass().getName(), "Operation successfully canceled");
        Toast.makeText(mActivity, R.string.text_operation_successfully_canceled, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void requestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSIONS_READ_SMS: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    mPhone.setPhoneNumber(Util.getPhoneNumber(mContext));
                }
                break;
            }
        }
    }
}
