/*
 * Final step of account creation: takes a phone number, adds the device's push token and public
 * key to SessionService.createUserRequest, and sends that request through the base activity's
 * sendRequest. The phone field is prefilled from the device once READ_SMS is available, either
 * right away or later in onRequestPermissionsResult. A number already stored in the request
 * replaces the device number during onCreate. The success hook opens MainActivity with the new
 * username and password, while the cancel hook only returns focus to the phone field.
 */
package com.bellato.idlok.ui.createaccount;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.bellato.idlok.MainActivity;
import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.ui.BaseActivity;
import com.bellato.idlok.ui.components.PhoneEdit;
import com.bellato.idlok.util.Util;
import com.bellato.library.IDComplete;

import java.security.KeyPair;

public class CreateAccountPage5Activity extends BaseActivity {

    /**
     * Matched in onRequestPermissionsResult to recognise the answer to this page's READ_SMS
     * prompt.
     */
    private static final int REQUEST_PERMISSIONS_READ_SMS = 1002;

    private Context mContext;

    private PhoneEdit mPhone;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_create_account_page_5);

        mContext = this;

        final SessionService session = SessionService.getInstance();

        // Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        setToolbarFont(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setTitle(R.string.text_create_profile_5_of_5);

        // Fields
        mPhone = findViewById(R.id.create_account_page_5_phone);
        Button nextButton = findViewById(R.id.create_account_page_5_next_button);

        // State
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_SMS);
            if(permissionCheck != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_SMS}, REQUEST_PERMISSIONS_READ_SMS);
            } else {
                mPhone.setPhoneNumber(Util.getPhoneNumber(this));
            }
        } else {
            mPhone.setPhoneNumber(Util.getPhoneNumber(this));
        }
        // Runs after the device lookup so that a number entered earlier in this flow takes its
        // place.
        if (session.createUserRequest != null && session.createUserRequest.phoneNumber != null) {
            mPhone.setPhoneNumber(session.createUserRequest.phoneNumber);
        }

        // NEXT button
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Load and check phone number
                String phone = mPhone.getPhoneNumber();
                // Only an empty number is rejected at this point.
                if (phone.length() == 0) {
                    mPhone.setError(getString(R.string.text_phone_number_cannot_be_empty));
                    return;
                }

                // Save request data
                session.createUserRequest.phoneNumber = phone;

                String gcmToken = Util.loadGSMToken(mContext);
                if (gcmToken.length() == 0) {
                    gcmToken = "0000000000000000000000000000000000000000000000000000000000000000";
                }
                session.createUserRequest.devicePushId = gcmToken;

                // Load device keys
                try {
                    // The request is sent only when a device key pair loads. A null pair shows the
                    // key error dialog, and any exception in this block shows a short toast, so
                    // nothing is sent in either case.
                    KeyPair keyPair = IDComplete.getInstance().loadKey();
                    if (keyPair != null) {
                        session.createUserRequest.devicePublicKey = IDComplete.getInstance().getPublicKeyAsString(keyPair);

                        sendRequest(session.createUserRequest, R.string.text_registration_failed);
                    } else {
                        showMessageDialog(R.string.text_registration_failed,
                                R.string.text_error_on_keys_generation);
                    }
                } catch (Exception e) {
                    Toast.makeText(mContext, R.string.text_registration_failed, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        mPhone.requestFocus();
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
     * Request results
     */

    @Override
    protected void operationSucceeded() {
        // Lets the base class handle the result first, then reports success.
        super.operationSucceeded();

        Log.d(getClass().getName(), "Account successfully created");
        Toast.makeText(CreateAccountPage5Activity.this, R.string.text_account_successfully_created, Toast.LENGTH_SHORT).show();

        // Open the main activity with the new account's credentials
        SessionService session = SessionService.getInstance();
        Intent intent = new Intent(this, MainActivity.class);
        // If MainActivity is already in the task, the activities above it, these account pages
        // among them, are finished, so back does not lead into the form.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The action string and the two extras hand the new account's username and password to
        // MainActivity.
        intent.setAction("create.account.action");
        intent.putExtra("create.account.username", session.createUserRequest.username);
        intent.putExtra("create.account.password", session.createUserRequest.password);
        startActivity(intent);
    }

    @Override
    protected void operationCanceled() {
        super.operationCanceled();

        Log.d(getClass().getName(), "Operation successfully canceled");
        Toast.makeText(CreateAccountPage5Activity.this, R.string.text_operation_successfully_canceled, Toast.LENGTH_SHORT).show();

        // After a cancel the user stays here with focus back on the phone field, ready to submit
        // again.
        mPhone.requestFocus();
    }

    /**
     * Permissions
     */

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only this activity's READ_SMS request is handled, and other request codes fall through
        // with no effect.
        switch (requestCode) {
            case REQUEST_PERMISSIONS_READ_SMS: {
                // An empty result array, which Android delivers when the prompt is interrupted, or
                // a denial leaves the phone field unchanged.
                if (grantResults.length > 0 && grantResults[0]== PackageManager.PERMISSION_GRANTED) {
                    mPhone.setPhoneNumber(Util.getPhoneNumber(this));
                }
            }
        }
    }

}
