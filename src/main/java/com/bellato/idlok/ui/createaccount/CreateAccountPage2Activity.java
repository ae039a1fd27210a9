/*
 * Second step of account creation: collects a password and its confirmation, and stores the
 * accepted password in the shared SessionService.createUserRequest before opening page 3. When the
 * screen is created, a previously saved password is put back into both fields. Each field has its
 * own Handler that runs a rule check 2000 ms after typing pauses, and every edit first clears that
 * field's error. The Next button either moves focus from the password to the confirmation field or
 * runs the full ordered validation, which on success writes the password and navigates.
 */
package com.bellato.idlok.ui.createaccount;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.ui.BaseActivity;

public class CreateAccountPage2Activity extends BaseActivity {
    private TextInputLayout mPasswordLayout;
    private TextInputLayout mConfirmPasswordLayout;
    private EditText mPassword;
    private EditText mConfirmPassword;

    /**
     * Separate handlers let each field's pending check be cancelled without dropping the other
     * field's check.
     */
    private Handler mPasswordCheckHandler;
    private Handler mConfirmPasswordCheckHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account_page_2);

        mPasswordCheckHandler = new Handler();
        mConfirmPasswordCheckHandler = new Handler();

        // Shared across the steps; page 1 creates createUserRequest before opening this page, and
        // the Next path relies on it being present.
        final SessionService session = SessionService.getInstance();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarFont(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.text_create_profile_2_of_5);

        mPasswordLayout = findViewById(R.id.create_account_page_2_password_layout);
        mConfirmPasswordLayout = findViewById(R.id.create_account_page_2_confirm_password_layout);
        mPassword = findViewById(R.id.create_account_page_2_password);
        mConfirmPassword = findViewById(R.id.create_account_page_2_confirm_password);
        Button nextButton = findViewById(R.id.create_account_page_2_next_button);

        // Filling both fields here, before the listeners are attached, restores a password saved
        // on an earlier visit without scheduling any delayed check.
        if (session.createUserRequest != null &&
            session.createUserRequest.password != null &&
            session.createUserRequest.password.length() > 0) {
            mPassword.setText(session.createUserRequest.password);
            mConfirmPassword.setText(session.createUserRequest.password);
        }

        mPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Cancelling the previous runnable keeps only the check for the latest edit, which
                // runs 2000 ms after it.
                mPasswordCheckHandler.removeCallbacksAndMessages(null);
                mPasswordCheckHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // The field is read when the runnable fires, so the check sees the final
                        // text. Rules apply in order and only the first failure is shown: "abc1"
                        // gives the length error, "12345678" the letter error, "abcdefgh" the
                        // digit error, and "abcdefg1" none.
                        String password = mPassword.getText().toString();
                        if (password.length() < 8) {
                            mPasswordLayout.setErrorEnabled(true);
                            mPasswordLayout.setError(getString(R.string.text_password_min_length));
                        }
                        else if (!password.matches("^(?=.*?[A-Za-z]).{0,}$")) {
                            mPasswordLayout.setErrorEnabled(true);
                            mPasswordLayout.setError(getString(R.string.text_password_at_least_one_character));
                        }
                        else if (!password.matches("^(?=.*?\\d).{0,}$")) {
                            mPasswordLayout.setErrorEnabled(true);
                            mPasswordLayout.setError(getString(R.string.text_password_at_least_one_digit));
                        }
                    }
                }, 2000);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit hides the error at once; the delayed check may show it again.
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
                mConfirmPasswordCheckHandler.removeCallbacksAndMessages(null);
                mConfirmPasswordCheckHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Both fields are read fresh, so the comparison uses the current password,
                        // but it runs only when the confirmation field is edited.
                        String password = mPassword.getText().toString();
                        String confirmpassword = mConfirmPassword.getText().toString();

                        // The mismatch error waits until both fields have text; compareTo returns
                        // zero only for identical strings, so case counts: "Pass1234" and
                        // "pass1234" differ.
                        if (password.length() > 0 && confirmpassword.length() > 0 && password.compareTo(confirmpassword) !=0) {
                            mConfirmPasswordLayout.setErrorEnabled(true);
                            mConfirmPasswordLayout.setError(getString(R.string.text_passwords_do_not_match));
                        }
                    }
                }, 2000);
            }

            @Override
            public void afterTextChanged(Editable s) {
                mConfirmPasswordLayout.setErrorEnabled(false);
                mConfirmPasswordLayout.setError(null);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // While the password field has focus, a press only moves focus to the confirmation
                // field; validation runs on a press from anywhere else.
                if (mPassword.hasFocus()) {
                    mConfirmPassword.requestFocus();
                }
                else {
                    String password = mPassword.getText().toString();
                    String confirmpassword = mConfirmPassword.getText().toString();

                    // The password rules are checked before the confirmation, and each branch
                    // shows one error and stops, so a blank field gets the empty message rather
                    // than the length message.
                    if (password.length() == 0) {
                        mPasswordLayout.setErrorEnabled(true);
                        mPasswordLayout.setError(getString(R.string.text_password_cannot_be_empty));
                    }
                    else if (password.length() < 8) {
                        mPasswordLayout.setErrorEnabled(true);
                        mPasswordLayout.setError(getString(R.string.text_password_min_length));
                    }
                    else if (!password.matches("^(?=.*?[A-Za-z]).{0,}$")) {
                        mPasswordLayout.setErrorEnabled(true);
                        mPasswordLayout.setError(getString(R.string.text_password_at_least_one_character));
                    }
                    else if (!password.matches("^(?=.*?\\d).{0,}$")) {
                        mPasswordLayout.setErrorEnabled(true);
                        mPasswordLayout.setError(getString(R.string.text_password_at_least_one_digit));
                    }
                    else if (confirmpassword.length() == 0) {
                        mConfirmPasswordLayout.setErrorEnabled(true);
                        mConfirmPasswordLayout.setError(getString(R.string.text_confirm_password_field_cannot_be_empty));
                    }
                    else if (password.compareTo(confirmpassword) !=0) {
                        mConfirmPasswordLayout.setErrorEnabled(true);
                        mConfirmPasswordLayout.setError(getString(R.string.text_passwords_do_not_match));
                    }
                    else {
                        // The password is saved only after it passes every rule and matches, and
                        // then page 3 is opened.
                        session.createUserRequest.password = password;
                        openPage3();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each resume puts focus on the password field, so after coming back the first Next press
        // moves to the confirmation field.
        mPassword.requestFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Up acts like Back.
        if (item.getItemId() == android.R.id.home) {
            result = true;
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void openPage3() {
        Intent intent = new Intent(this, CreateAccountPage3Activity.class);
        startActivity(intent);
    }
}
