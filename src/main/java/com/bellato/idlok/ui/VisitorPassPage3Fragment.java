/*
 * Collects the visitor's details into EditTexts and checks them, in a fixed order, when Next is
 * tapped. Checked values are trimmed and copied into the shared VisitorPassRequest, and that same
 * object goes to a new page-4 fragment. setRequest must be called before Next, since nextClicked
 * writes into mRequest without a null check. The date of birth is kept as a Date and turned into
 * text only when it is copied. Errors shown on the input layouts are cleared by text watchers
 * whenever their fields change.
 */
package com.bellato.idlok.ui;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.model.requests.visitorpasses.VisitorPassRequest;
import com.bellato.idlok.ui.components.SecondToolbar;
import com.bellato.idlok.util.Util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Third page of the visitor pass flow. It takes the visitor's details, writes them into the
 * request from page 2, and opens page 4. The names are required, and so is a phone number or an
 * email; company, date of birth and car plate may stay empty and are then sent as "".
 */
public class VisitorPassPage3Fragment extends BaseFragment {

    /**
     * Shared by reference with the earlier pages and page 4, not copied, so fields written here
     * are what page 4 reads.
     */
    private VisitorPassRequest mRequest;
    private TextInputLayout mFirstNameLayout;
    private TextInputLayout mLastNameLayout;
    private TextInputLayout mPhoneLayout;
    private TextInputLayout mEmailLayout;
    private EditText mFirstName;
    private EditText mLastName;
    private EditText mCompany;
    private EditText mCountryCode;
    private EditText mPhone;
    private EditText mEmail;
    /**
     * Shows only the formatted date; its text is never read back, since nextClicked uses the dob
     * field.
     */
    private EditText mDateOfBirth;
    private EditText mCarPlateNumber;
    /**
     * Null until a date is picked.
     */
    private Date dob;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragment = inflater.inflate(R.layout.fragment_visitor_pass_page_3, container, false);

        SecondToolbar mSecondToolbar = fragment.findViewById(R.id.visitor_pass_page_3_toolbar);
        mSecondToolbar.setTitle(R.string.uib_visitor_details);

        mFirstNameLayout = fragment.findViewById(R.id.visitor_pass_page_3_first_name_layout);
        mLastNameLayout = fragment.findViewById(R.id.visitor_pass_page_3_last_name_layout);
        mPhoneLayout = fragment.findViewById(R.id.visitor_pass_page_3_phone_layout);
        mEmailLayout = fragment.findViewById(R.id.visitor_pass_page_3_email_layout);
        mFirstName = fragment.findViewById(R.id.visitor_pass_page_3_first_name);
        mLastName = fragment.findViewById(R.id.visitor_pass_page_3_last_name);
        mCompany = fragment.findViewById(R.id.visitor_pass_page_3_company);
        mCountryCode = fragment.findViewById(R.id.visitor_pass_page_3_country_code);
        mPhone = fragment.findViewById(R.id.visitor_pass_page_3_phone);
        mEmail = fragment.findViewById(R.id.visitor_pass_page_3_email);
        mDateOfBirth = fragment.findViewById(R.id.visitor_pass_page_3_dob);
        mCarPlateNumber = fragment.findViewById(R.id.visitor_pass_page_3_car_plate_number);

        // Each watcher clears the layout's error on any change, so a message lasts only until the
        // user edits that field.
        clearErrorOnEdit(mFirstName, mFirstNameLayout);
        clearErrorOnEdit(mLastName, mLastNameLayout);
        // The phone layout also carries the "phone or email" error, so an email clears it too.
        clearErrorOnEdit(mPhone, mPhoneLayout);
        clearErrorOnEdit(mEmail, mPhoneLayout);
        clearErrorOnEdit(mEmail, mEmailLayout);

        // The date of birth is edited only through the picker, opened on click and on focus.
        mDateOfBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDateOfBirthDialog();
            }
        });

        // The first tap on an unfocused EditText only gives it focus and sends no click, so the
        // focus listener covers that tap and the click listener covers later taps.
        mDateOfBirth.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showDateOfBirthDialog();
                }
            }
        });

        LinearLayout mBottomLayout = fragment.findViewById(R.id.visitor_pass_page_3_bottom_bar_container);
        // When no session is started the bar is GONE.
        mBottomLayout.setVisibility(SessionService.getInstance().isStarted() ? View.VISIBLE : View.GONE);

        LinearLayout mNextButton = fragment.findViewById(R.id.visitor_pass_page_3_next_button);
        mNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextClicked();
            }
        });

        setHasOptionsMenu(true);
        setTitle(R.string.text_visitor_pass);
        // The instance survives configuration changes such as rotation, which keeps mRequest and
        // dob.
        setRetainInstance(true);

        return fragment;
    }

    public void setRequest(VisitorPassRequest request) {
        mRequest = request;
    }

    private void nextClicked() {
        String firstName = mFirstName.getText().toString().trim();
        String lastName = mLastName.getText().toString().trim();
        String phone = mPhone.getText().toString().trim();
        String email = mEmail.getText().toString().trim();

        // Only the first failing check sets an error on each tap; an empty first name together
        // with a bad email shows just the first-name error.
        if (firstName.length() == 0) {
            mFirstNameLayout.setErrorEnabled(true);
            mFirstNameLayout.setError(getString(R.string.text_this_field_is_required));
        } else if (lastName.length() == 0) {
            mLastNameLayout.setErrorEnabled(true);
            mLastNameLayout.setError(getString(R.string.text_this_field_is_required));
        } else if (phone.length() == 0 && email.length() == 0) {
            mPhoneLayout.setErrorEnabled(true);
            mPhoneLayout.setError(getString(R.string.uib_phone_or_email_required));
        } else if (email.length() > 0 && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            mEmailLayout.setErrorEnabled(true);
            mEmailLayout.setError(getString(R.string.text_email_address_is_invalid));
        } else {
            // Page 1 filled the account and doors, page 2 the dates; the doors keep their
            // selected flags for page 4.
            mRequest.firstName = firstName;
            mRequest.lastName = lastName;
            // Optional fields are trimmed and may be "" here.
            mRequest.company = mCompany.getText().toString().trim();
            mRequest.countryCode = mCountryCode.getText().toString().trim();
            mRequest.phone = phone;
            mRequest.email = email;
            // Sent as yyyy-MM-dd, e.g. "1990-03-07", or "" when no date was picked.
            mRequest.dob = dob != null ? new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(dob) : "";
            mRequest.carPlateNumber = mCarPlateNumber.getText().toString().trim();
            // The same object is passed on, so going back and pressing Next again overwrites these
            // fields in place.
            showPage4(mRequest);
        }
    }

    /**
     * The layout is final so the anonymous watcher can use it; any text change, including setText
     * from code, clears the error.
     */
    private void clearErrorOnEdit(EditText edit, final TextInputLayout layout) {
        edit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Turning errors off also removes the space the layout reserves for the message.
                layout.setErrorEnabled(false);
                layout.setError(null);
            }
        });
    }

    private void showDateOfBirthDialog() {
        hideKeyboard();
        // The picker opens on the date already chosen, or on today.
        Calendar newCalendar = Calendar.getInstance();
        // Only a picked date moves the picker off today.
        if (dob != null) {
            newCalendar.setTime(dob);
        }
        DatePickerDialog datePickerDialog = new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                // A fresh Calendar keeps the current time of day and changes only the date;
                // monthOfYear starts at 0, as Calendar does, so picking 7 March 1990 gives 1990,
                // 2, 7.
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                dob = newDate.getTime();
                // The field shows Util.formatShortNoTime of the date, while dob keeps the Date
                // that nextClicked formats as yyyy-MM-dd.
                mDateOfBirth.setText(Util.formatShortNoTime(dob));
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
        datePickerDialog.show();
    }

    private void showPage4(VisitorPassRequest request) {
        VisitorPassPage4Fragment fragmentPage4 = new VisitorPassPage4Fragment();
        fragmentPage4.setRequest(request);
        // The tag names the page-4 fragment it opens.
        openNextFragment(fragmentPage4, "VisitorPassPage4Fragment");
    }
}
