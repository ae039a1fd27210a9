/*
 * Lets the user enroll a face credential or delete the one stored in the session. updateControls
 * picks the mode from SessionService's biometric: create mode when there is no valid credential,
 * delete mode otherwise. In create mode the user takes a selfie through LivenessActivity; the
 * returned bytes are kept in mPicture, and the submit button appears only once a picture and a
 * name are both present. Submitting sends a create or delete request through BaseFragment, and on
 * success the session credential is refreshed. After an enrollment, the same picture is also
 * uploaded for every saved access account. A receiver, registered only while the fragment is
 * resumed, re-runs updateControls when the session broadcasts a biometric update.
 */
package com.bellato.idlok.ui.settings;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bellato.idlok.R;
import com.bellato.idlok.SessionService;
import com.bellato.idlok.liveness.LivenessActivity;
import com.bellato.idlok.model.requests.dooraccess.UploadCustomerImageRequest;
import com.bellato.idlok.ui.BaseFragment;
import com.bellato.idlok.ui.components.SecondToolbar;
import com.bellato.idlok.ui.components.UbuntuEditText;
import com.bellato.idlok.util.SettingsHelper;
import com.bellato.library.IDComplete;
import com.bellato.library.model.objects.AccountObject;
import com.bellato.library.model.objects.BiometricCredentialObject;
import com.bellato.library.model.requests.CreateBiometricCredentialRequest;
import com.bellato.library.model.requests.DeleteBiometricCredentialRequest;
import com.bellato.library.util.HttpRequest;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

public class BiometricCredentialFragment extends BaseFragment {

    /**
     * Re-reads SessionService's biometric and rebuilds the controls; registered in onResume and
     * unregistered in onPause, so broadcasts sent while paused are not seen.
     */
    private BroadcastReceiver mBiometricUpdated;
    private View fragment;
    private SecondToolbar mToolbar;
    private ImageView mPictureThumbnail;
    private TextView mPictureSuggestion;
    private UbuntuEditText mName;
    private Button mSubmitButton;
    /**
     * Raw photo bytes returned by LivenessActivity; null until a selfie comes back, then used both
     * in the create request and in the per-account uploads after success.
     */
    private byte[] mPicture;

    /**
     * Request code that onActivityResult checks to recognise the selfie result.
     */
    private static final int REQUEST_PICTURE = 1005;

    /**
     * Set only by updateControls; chooses between create and delete in submitClicked and picks the
     * toast text in operationSucceeded and operationCanceled.
     */
    private boolean mCreateMode;

    public BiometricCredentialFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        fragment = inflater.inflate(R.layout.fragment_biometric_credential, container, false);

        mToolbar = fragment.findViewById(R.id.biometric_credential_toolbar);

        mPictureThumbnail = fragment.findViewById(R.id.biometric_credential_picture_tumbnail);
        mPictureSuggestion = fragment.findViewById(R.id.biometric_credential_picture_suggestion);
        mName = fragment.findViewById(R.id.biometric_credential_name);

        mSubmitButton = fragment.findViewById(R.id.biometric_credential_submit_button);

        // Both the thumbnail and the suggestion text start the same selfie capture.
        mPictureThumbnail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSelfie();
            }
        });
        mPictureSuggestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startSelfie();
            }
        });

        // Every edit re-evaluates the submit button, so clearing the name hides it even when a
        // picture exists.
        mName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable s) {
                updateSubmitButton();
            }
        });

        mSubmitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                submitClicked();
            }
        });

        mBiometricUpdated = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                BiometricCredentialObject biometric = SessionService.getInstance().biometric;
                updateControls(biometric);
            }
        };

        setHasOptionsMenu(true);
        setTitle(R.string.text_facelok);
        // A retained instance keeps mPicture and mCreateMode across configuration changes instead
        // of losing the captured selfie.
        setRetainInstance(true);

        // Sets the initial mode from whatever credential the session holds when the view is built.
        BiometricCredentialObject biometric = SessionService.getInstance().biometric;
        updateControls(biometric);

        mModal = false;
        mModify = false;

        return fragment;
    }

    @Override
    public void onResume() {
        super.onResume();

        LocalBroadcastManager.getInstance(mActivity).registerReceiver(mBiometricUpdated,
                new IntentFilter("com.bellato.idcomplete.biometric.updated"));
    }

    @Override
    public void onPause() {
        super.onPause();

        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mBiometricUpdated);
    }

    @Override
    protected void operationSucceeded() {
        super.operationSucceeded();

        mModify = false;
        // mCreateMode still reflects the request that was just sent, so it selects the matching
        // enroll or delete message.
        Toast.makeText(mActivity, mCreateMode ? R.string.text_enroll_biometric_successful : R.string.text_delete_biometric_successful, Toast.LENGTH_SHORT).show();
        SessionService.getInstance().updateBiometricCredential();

        // if Facelok enrolled, update picture for dooraccess if entered
        if(mCreateMode) {
            // One upload is posted per saved account, each with that account's UIN and the
            // enrolled picture; with three accounts, three requests go out. Their results do not
            // change the enrollment outcome; any non-200 reply only shows a toast with the code.
            ArrayList<AccountObject> accounts = SettingsHelper.readAccessAccountsList(mContext);

            for(AccountObject account : accounts) {
                // upload customer image request
                UploadCustomerImageRequest request = new UploadCustomerImageRequest();
                request.accountUIN = account.UIN;
                request.setFaceImage(mPicture);

                IDComplete.getInstance().getNetworkingService().postRequest(request.getURL(), request.getJSON(), new HttpRequest.HttpCallback() {
                    @Override
                    public void backgroundTask(int responseCode, String responseData, String errorMessage) {
                    }

                    @Override
                    public void postExecuteTask(int responseCode, String responseData, String errorMessage) {
                        Log.d(getClass().getName(), "Response: " + responseData);
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            Toast.makeText(mActivity, String.format(Locale.getDefault(), "HTTP response code: %d", responseCode), Toast.LENGTH_LONG).show();
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void operationCanceled() {
        super.operationCanceled();

        // Re-enables the button that submitClicked disabled, so the user can retry.
        mSubmitButton.setEnabled(true);
        Toast.makeText(mActivity, mCreateMode ? R.string.text_enroll_biometric_failed : R.string.text_delete_biometric_failed, Toast.LENGTH_SHORT).show();
    }

    /**
     * Disables the button first so repeated taps cannot send duplicate requests; it is enabled
     * again by updateControls or operationCanceled. The delete request carries only the session
     * username and password.
     */
    private void submitClicked() {
        hideKeyboard();

        mSubmitButton.setEnabled(false);

        if(mCreateMode) {
            CreateBiometricCredentialRequest request = new CreateBiometricCredentialRequest();
            request.apptype = "IDComplete";
            request.username = SessionService.getInstance().username;
            request.password = SessionService.getInstance().password;

            request.credential = new BiometricCredentialObject();
            // The credential description is whatever is in the name field, which create mode
            // prefills with the session username.
            request.credential.description = mName.getText().toString();
            request.credential.credentialType = 1;
            request.credential.dataType = 1;
            request.credential.setFaceImage(mPicture);

        sendRequest(request, R.string.text_enroll_biometric);
        }
        else {
            DeleteBiometricCredentialRequest request = new DeleteBiometricCredentialRequest();
            request.apptype = "IDComplete";
            request.username = SessionService.getInstance().username;
            request.password = SessionService.getInstance().password;

            sendRequest(request, R.string.text_delete_biometric);
        }

    }

    /**
     * Launches the liveness screen in selfie mode; the photo comes back through onActivityResult
     * under REQUEST_PICTURE.
     */
    private void startSelfie() {
        Intent intent = new Intent(mActivity, LivenessActivity.class);
        intent.putExtra(LivenessActivity.INTENT_SELFIE, true);
        startActivityForResult(intent, REQUEST_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only an OK result replaces mPicture; a cancelled capture keeps the previous picture and
        // button state.
        if(requestCode == REQUEST_PICTURE && resultCode == Activity.RESULT_OK) {
            mPicture = data.getByteArrayExtra(LivenessActivity.INTENT_PHOTO);
            updatePictureView();
            updateSubmitButton();
        }
    }

    private void updateControls(BiometricCredentialObject biometric) {
        // A valid credential switches to delete mode: the name is read-only, and the button reads
        // Delete and is visible at once. Otherwise, create mode prefills the name and hides the
        // button until updateSubmitButton finds both a picture and a name.
        if(biometric != null && biometric.isValid()) {
            mCreateMode = false;
            mToolbar.setTitle(R.string.text_delete_biometric);

            Bitmap picture = biometric.getFaceImage();
            // If the credential has no image, the thumbnail and hint are both hidden, which also
            // removes the ways to start a selfie.
            if(picture != null) {
                mPictureThumbnail.setVisibility(View.VISIBLE);
                mPictureSuggestion.setVisibility(View.VISIBLE);
                mPictureThumbnail.setImageBitmap(biometric.getFaceImage());
            }
            else {
                mPictureThumbnail.setVisibility(View.GONE);
                mPictureSuggestion.setVisibility(View.GONE);
            }

            // name
            if(biometric.description != null && biometric.description.length() > 0 && !biometric.description.equalsIgnoreCase("null")) {
                mName.setVisibility(View.VISIBLE);
                mName.setEnabled(false);
                mName.setText(biometric.description);
            }
            else {
                mName.setVisibility(View.GONE);
            }

            mSubmitButton.setText(R.string.text_delete);
            mSubmitButton.setVisibility(View.VISIBLE);
            mSubmitButton.setEnabled(true);
        }
        else {
            mCreateMode = true;
            mToolbar.setTitle(R.string.text_enroll_biometric);

            mPictureThumbnail.setVisibility(View.VISIBLE);
            mPictureSuggestion.setVisibility(View.VISIBLE);
            mName.setVisibility(View.VISIBLE);
            mName.setEnabled(true);
            mName.setText(SessionService.getInstance().username);

            mSubmitButton.setText(R.string.text_submit);
            mSubmitButton.setVisibility(View.GONE);
            mSubmitButton.setEnabled(true);
        }
    }

    // update picture
    private void updatePictureView() {
        // Empty or missing bytes leave the thumbnail as it was; INVISIBLE keeps the hint's layout
        // space, unlike GONE.
        if(mPicture != null && mPicture.length > 0) {
            Bitmap bmp = BitmapFactory.decodeByteArray(mPicture, 0, mPicture.length);
            mPictureThumbnail.setImageBitmap(bmp);
            mPictureSuggestion.setVisibility(View.INVISIBLE);
        }
    }

    // update submit button
    private void updateSubmitButton() {
        // Shown only when both the picture and the name are non-empty; for example, a captured
        // selfie with a cleared name gives GONE.
        mSubmitButton.setVisibility((mPicture != null && mPicture.length > 0 && mName.getText().length() > 0) ? View.VISIBLE : View.GONE);
    }
}
