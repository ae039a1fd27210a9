/*
 * Fourth step of account creation: collects a date of birth and a secret phrase, then writes both
 * into the shared SessionService.createUserRequest before starting the fifth page. onCreate first
 * restores any values already in that request, so coming back to this page shows earlier input.
 * The date field opens a DatePickerDialog whose callback updates the dob field, and a Handler
 * delays the phrase-length warning until typing pauses. The Next button checks the phrase and
 * saves only once focus has left the date field.
 */
package com.bellato.idlok.ui.createaccount;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.ui.BaseActivity;

import java.util.Calendar;
import java.util.Date;

public class CreateAccountPage4Activity extends BaseActivity {

    private Context mContext;

    private TextInputLayout mDateOfBirthLayout;
    private TextInputLayout mSecretLayout;
    private EditText mDateOfBirth;
    private EditText mSecret;

    /**
     * Only used for the delayed phrase check, and every text change empties its queue first, so at
     * most one check is pending.
     */
    private Handler mSecretCheckHandler;

    // State
    private Date dob;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_account_page_4);

        mContext = this;

        mSecretCheckHandler = new Handler();

        // Defaults to the current moment so the field shows a date even when no request data
        // exists yet.
        dob = new Date();

        final SessionService session = SessionService.getInstance();

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarFont(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.text_create_profile_4_of_5);

        // Fields
        mDateOfBirthLayout = findViewById(R.id.create_account_page_4_date_of_birth_layout);
        mSecretLayout = findViewById(R.id.create_account_page_4_secret_layout);
        mDateOfBirth = findViewById(R.id.create_account_page_4_date_of_birth);
        mSecret = findViewById(R.id.create_account_page_4_secret);
        Button nextButton = findViewById(R.id.create_account_page_4_next_button);

        // State
        if (session.createUserRequest != null && session.createUserRequest.dob != null) {
            dob = session.createUserRequest.dob;
        }
        if (session.createUserRequest != null && session.createUserRequest.secret != null && session.createUserRequest.secret.length() > 0) {
            mSecret.setText(session.createUserRequest.secret);
        }

        // Date
        mDateOfBirth.setText(DateFormat.getDateFormat(this).format(dob));
        mDateOfBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDateDialog();
            }
        });

        // Secret
        mSecret.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancels any pending check before scheduling a new one, so the warning appears
                // once, 2000 ms after the last keystroke, instead of once per key.
                mSecretCheckHandler.removeCallbacksAndMessages(null);
                mSecretCheckHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String secret = mSecret.getText().toString();
                        // Only lengths 1 to 7 warn here, and an empty field stays quiet. Example:
                        // typing "abcde" and pausing shows the error, and three more characters
                        // remove it.
                        if (secret.length() > 0 && secret.length() < 8) {
                            mSecretLayout.setErrorEnabled(true);
                            mSecretLayout.setError(getString(R.string.text_enter_secret_phrase_min_8));
                        }
                    }
                }, 2000);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs right after onTextChanged on each edit, so a shown warning disappears at
                // once and can only return through the delayed check.
                mSecretLayout.setErrorEnabled(false);
                mSecretLayout.setError(null);
            }

        });

        // NEXT button
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // onResume focuses the date field, so a press right after the page resumes only
                // moves focus on to the phrase.
                if (mDateOfBirth.hasFocus()) {
                    mSecret.requestFocus();
                } else {

                    // Get and check secret
                    String secret = mSecret.getText().toString();
                    // Unlike the typing check, this also rejects an empty phrase, and nothing is
                    // saved until the length reaches 8.
                    if (secret.length() < 8) {
                        mSecretLayout.setErrorEnabled(true);
                        mSecretLayout.setError(getString(R.string.text_enter_secret_phrase_min_8));
                        return;
                    }

                    // Save request data
                    session.createUserRequest.dob = dob;
                    session.createUserRequest.secret = secret;

                    // Open page 5
                    openPage5();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mDateOfBirth.requestFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    /**
     * Dialog
     */

    void showDateDialog() {

        hideKeyboard();

        // The dialog opens on today's date from this calendar, not on the stored dob.
        Calendar newCalendar = Calendar.getInstance();
        DatePickerDialog datePickerDialog = new DatePickerDialog(mContext, new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // A fresh calendar keeps the current time of day, because set() replaces only
                // year, month and day. monthOfYear is zero-based, as Calendar expects, so 5 March
                // 1990 arrives as (1990, 2, 5).
                Calendar newDate = Calendar.getInstance();
                newDate.set(year, monthOfYear, dayOfMonth);
                dob = newDate.getTime();

                mDateOfBirth.setText((DateFormat.getDateFormat(mContext).format(dob)));
                mDateOfBirthLayout.setErrorEnabled(false);
                mDateOfBirthLayout.setError(null);

                mSecret.requestFocus();
            }
        }, newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));

        datePickerDialog.show();
    }

    /**
     * Open page 5
     */

    private void openPage5() {
        // This page stays on the back stack, so backing out of page 5 returns here.
        Intent intent = new Intent(this, CreateAccountPage5Activity.class);
        startActivity(intent);
    }

}
