/*
 * Third step of account creation: collects a six-character PIN and its confirmation, and stores
 * the PIN in the shared SessionService.createUserRequest before opening page 4. It follows the
 * same pattern as the password step. Saved values are restored on creation, each field has a
 * Handler that runs a check 2000 ms after typing pauses, and edits clear the field's error. The
 * Next button either moves focus to the confirmation field or validates in order and navigates on
 * success.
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

public class CreateAccountPage3Activity extends BaseActivity {
    private TextInputLayout mPinLayout;
    private TextInputLayout mConfirmPinLayout;
    private EditText mPin;
    private EditText mConfirmPin;

    /**
     * One handler per field, so cancelling one field's pending check leaves the other field's
     * check alone.
     */
    private Handler mPinCheckHandler;
    private Handler mConfirmPinCheckHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account_page_3);

        mPinCheckHandler = new Handler();
        mConfirmPinCheckHandler = new Handler();

        final SessionService session = SessionService.getInstance();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarFont(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.text_create_profile_3_of_5);

        mPinLayout = findViewById(R.id.create_account_page_3_pin_layout);
        mConfirmPinLayout = findViewById(R.id.create_account_page_3_confirm_pin_layout);
        mPin = findViewById(R.id.create_account_page_3_pin);
        mConfirmPin = findViewById(R.id.create_account_page_3_confirm_pin);
        Button nextButton = findViewById(R.id.create_account_page_3_next_button);

        // The PIN is restored before the watchers are added, so putting a saved PIN back does not
        // schedule checks.
        if (session.createUserRequest != null &&
                session.createUserRequest.pincode != null &&
                session.createUserRequest.pincode.length() > 0) {
            mPin.setText(session.createUserRequest.pincode);
            mConfirmPin.setText(session.createUserRequest.pincode);
        }

        mPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only the check for the most recent edit survives, and it fires 2000 ms later.
                mPinCheckHandler.removeCallbacksAndMessages(null);
                mPinCheckHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String pincode = mPin.getText().toString();
                        // An empty field gets no error while typing, but any other length except 6
                        // is flagged, for example "1234" or "1234567". Only the length is tested
                        // here and on Next.
                        if (pincode.length() > 0 && pincode.length() != 6) {
                            mPinLayout.setErrorEnabled(true);
                            mPinLayout.setError(getString(R.string.text_pin_must_be_6_digits));
                        }
                    }
                }, 2000);
            }

            @Override
            public void afterTextChanged(Editable s) {
                mPinLayout.setErrorEnabled(false);
                mPinLayout.setError(null);
            }
        });

        mConfirmPin.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mConfirmPinCheckHandler.removeCallbacksAndMessages(null);
                mConfirmPinCheckHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        String pincode = mPin.getText().toString();
                        String confirmPincode = mConfirmPin.getText().toString();

                        // The mismatch error appears only once the PIN has exactly six characters
                        // and the confirmation is not empty, so no mismatch is shown against a PIN
                        // that is still being typed.
                        if (pincode.length() == 6 && confirmPincode.length() > 0 && pincode.compareTo(confirmPincode) !=0) {
                            mConfirmPinLayout.setErrorEnabled(true);
                            mConfirmPinLayout.setError(getString(R.string.text_pins_do_not_match));
                        }
                    }
                }, 2000);
            }

            @Override
            public void afterTextChanged(Editable s) {
                mConfirmPinLayout.setErrorEnabled(false);
                mConfirmPinLayout.setError(null);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A press with focus in the PIN field only moves focus to the confirmation field.
                if (mPin.hasFocus()) {
                    mConfirmPin.requestFocus();
                }
                else {
                    String pincode = mPin.getText().toString();
                    String confirmPincode = mConfirmPin.getText().toString();

                    // Checks run in order with one error per press: PIN length, then confirmation
                    // length, then exact equality. For example, "123456" with "123465" passes both
                    // length checks and shows the mismatch error.
                    if (pincode.length() != 6) {
                        mPinLayout.setErrorEnabled(true);
                        mPinLayout.setError(getString(R.string.text_pin_must_be_6_digits));
                    }
                    else if (confirmPincode.length() != 6) {
                        mConfirmPinLayout.setErrorEnabled(true);
                        mConfirmPinLayout.setError(getString(R.string.text_pin_must_be_6_digits));
                    }
                    else if (pincode.compareTo(confirmPincode) !=0) {
                        mConfirmPinLayout.setErrorEnabled(true);
                        mConfirmPinLayout.setError(getString(R.string.text_pins_do_not_match));
                    }
                    else {
                        // This depends on page 1 having created createUserRequest; the PIN is
                        // written only after all three checks pass.
                        session.createUserRequest.pincode = pincode;
                        openPage4();
                    }
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus goes back to the PIN field on each resume, including a return from page 4.
        mPin.requestFocus();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Up behaves like Back.
        if (item.getItemId() == android.R.id.home) {
            result = true;
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    private void openPage4() {
        Intent intent = new Intent(this, CreateAccountPage4Activity.class);
        startActivity(intent);
    }
}
