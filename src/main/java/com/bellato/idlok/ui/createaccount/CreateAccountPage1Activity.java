/*
 * Collects the e-mail address for the first step of account creation and asks the server whether
 * that address is already taken. Typing schedules a delayed lookup through mEmailCheckHandler, and
 * that lookup only flags an existing account. The Next button validates the address and runs the
 * same lookup in foreground mode. checkUsername is the shared path: a reply showing the account
 * exists sets an error, and any other protocol failure in foreground mode seeds
 * SessionService.createUserRequest and opens page 2, which later pages fill in.
 */
package com.bellato.idlok.ui.createaccount;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TextInputLayout;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.ui.BaseActivity;
import com.bellato.library.IDComplete;
import com.bellato.library.model.requests.CreateUserRequest;
import com.bellato.library.model.requests.LoginRequest;
import com.bellato.library.model.responses.AccountInfoResponse;

public class CreateAccountPage1Activity extends BaseActivity {
    private TextInputLayout mEmailLayout;
    private EditText mEmail;

    /**
     * Debounces the lookup while typing. onTextChanged drops its pending runnables on each edit,
     * and onDestroy drops them so no lookup starts after the activity is destroyed.
     */
    private Handler mEmailCheckHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_account_page_1);

        mEmailCheckHandler = new Handler();

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarFont(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.text_create_profile_1_of_5);

        mEmailLayout = findViewById(R.id.create_account_page_1_email_layout);
        mEmail = findViewById(R.id.create_account_page_1_email);
        Button nextButton = findViewById(R.id.create_account_page_1_next_button);

        mEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(final CharSequence s, int start, int before, int count) {
                // Check the username in the background once typing has paused
                mEmailCheckHandler.removeCallbacksAndMessages(null);
                // Dropping the earlier runnable first means only the last edit's check runs:
                // typing a, b, c within 2 s posts three runnables, but only the one from c fires,
                // 2000 ms after it.
                mEmailCheckHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Only emptiness is tested here; the address pattern is checked only by
                        // the Next button.
                        String email = s.toString();
                        if (email.length() > 0) {
                            LoginRequest request = new LoginRequest();
                            // Only username changes between requests; apptype and password are
                            // fixed strings on both the typing and Next paths.
                            request.apptype = "IDComplete";
                            request.username = email;
                            request.password = "IDComplete";
                            checkUsername(request, true);
                        }
                    }
                }, 2000);
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs after onTextChanged on every edit, so any shown error is hidden while
                // typing until the delayed check or the Next button sets it again.
                mEmailLayout.setErrorEnabled(false);
                mEmailLayout.setError(null);
            }
        });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String email = mEmail.getText().toString();

                // Checks run in order, empty then format, so a blank field shows the
                // required-field error rather than the invalid-address one; an entry such as
                // "user@" fails the pattern and shows the invalid message.
                if (email.length() == 0) {
                    mEmailLayout.setErrorEnabled(true);
                    mEmailLayout.setError(getString(R.string.text_this_field_is_required));
                }
                else if (email.length() > 0 && !(Patterns.EMAIL_ADDRESS.matcher(email).matches())) {
                    mEmailLayout.setErrorEnabled(true);
                    mEmailLayout.setError(getString(R.string.text_email_address_is_invalid));
                }
                else {
                    LoginRequest request = new LoginRequest();
                    request.apptype = "IDComplete";
                    request.username = email;
                    request.password = "IDComplete";
                    // false selects foreground mode, in which a free username leads to page 2 and
                    // a network failure is shown in a dialog.
                    checkUsername(request, false);
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Focus returns to the e-mail field each time the screen resumes, including when the user
        // comes back from page 2.
        mEmail.requestFocus();
    }

    @Override
    protected void onDestroy() {
        mEmailCheckHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // The toolbar Up arrow behaves like Back and returns to the previous screen.
        if (item.getItemId() == android.R.id.home) {
            result = true;
            onBackPressed();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    /**
     * background is true for the typing check, which may only flag a taken address, and false for
     * the Next button, which may also store the address and navigate.
     */
    private void checkUsername(final LoginRequest request,
                         final boolean background) {
        IDComplete.getInstance().sendGetStatus(request, new IDComplete.OnLoginResponseListener() {
            @Override
            public void onSuccess(AccountInfoResponse response) {
                // Existing user found!!
                mEmailLayout.setErrorEnabled(true);
                mEmailLayout.setError(getString(R.string.text_username_already_exists));
            }

            @Override
            public void onProtocolFailure(String errorcode, String errormessage) {
                // The error code is compared ignoring case; this code is handled exactly like
                // onSuccess, as an address that already has an account.
                if (errorcode.compareToIgnoreCase("E_USER_PASSWORD_NOT_MATCH") == 0) {
                    // Existing user found!!
                    mEmailLayout.setErrorEnabled(true);
                    mEmailLayout.setError(getString(R.string.text_username_already_exists));
                }
                else {
                    // Any other protocol error is treated as no existing user; the background
                    // check then does nothing further.
                    if (!background) {
                        SessionService session = SessionService.getInstance();
                        // The request object is created once and then reused, so values saved by
                        // later pages survive a return to this page; username and email both
                        // receive the typed address.
                        if (session.createUserRequest == null) {
                            session.createUserRequest = new CreateUserRequest();
                            session.createUserRequest.apptype = "IDComplete";
                        }
                        session.createUserRequest.username = request.username;
                        session.createUserRequest.email = request.username;
                        openPage2();
                    }
                }
            }

            // A network failure is shown only on the Next-button path.
            @Override
            public void onNetworkFailure(int errorcode, String errormessage) {
                if (!background) {
                    showMessageDialog(R.string.text_create_profile, errormessage);
                }
            }
        });

    }

    private void openPage2() {
        Intent intent = new Intent(this, CreateAccountPage2Activity.class);
        startActivity(intent);
    }
}
