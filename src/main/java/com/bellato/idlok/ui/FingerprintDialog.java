/*
 * Waits for a fingerprint through FingerprintHandler and closes itself once that handler reports
 * success or an error. The Cancel button closes it too. The caller sets the message, crypto object
 * and callback before showing the dialog, since the message is read when the view is built.
 * Listening runs only between onResume and onPause. Each outcome is passed to the optional
 * callback before dismiss, and Cancel is reported as an error with a null string.
 */
package com.bellato.idlok.ui;

import android.app.Activity;
import android.app.DialogFragment;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bellato.idlok.R;
import com.bellato.idlok.util.FingerprintHandler;

/**
 * FingerprintDialog
 *
 * Dialog that waits for a fingerprint authentication.
 */
public class FingerprintDialog extends DialogFragment implements FingerprintHandler.FingerprintCallback {

    private TextView mMessageView;
    private Button mCancelButton;
    private FingerprintHandler mFingerprintHandler;
    private View fragment;
    private Activity mActivity;
    private String mMessageText;
    private FingerprintManager.CryptoObject mCryptoObject;
    private FingerprintDialogCallback mCallback;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
        // The second setStyle call below replaces this one, so the theme in force is 0, which lets
        // DialogFragment choose its default.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Material_Light_Dialog);
        setStyle(DialogFragment.STYLE_NORMAL, 0);
        // The dialog cannot be dismissed by back or an outside touch; it closes only through the
        // cancel button or a handler result.
        setCancelable(false);
        // mActivity is already set here because onAttach runs before onCreate.
        mFingerprintHandler = new FingerprintHandler(mActivity,this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // setup dialog title
        getDialog().setTitle(getString(R.string.app_name));

        // inflate dialog from XML layout
        fragment = inflater.inflate(R.layout.fingerprint_dialog, container, false);

        mCancelButton = fragment.findViewById(R.id.cancel_button);
        mCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(mCallback != null){
                    // Cancel is sent as onError(null), so a callback has to accept a null message
                    // and cannot tell cancel apart from other errors by text.
                    mCallback.onError(null);
                }
                dismiss();
            }
        });

        mMessageView = fragment.findViewById(R.id.fingerprint_dialog_message);
        // The message is read only at view creation, so calling setMessage after the dialog is
        // shown does not change the text on screen.
        mMessageView.setText(mMessageText);

        // verify fingerprint authentication availability
        if(!mFingerprintHandler.isFingerprintAuthAvailable()){
            // hide the dialog

            dismiss();
        }

        return fragment;

    }

    @Override
    public void onResume() {
        super.onResume();

        // mCryptoObject stays null unless setCryptoObject was called; it is passed on as it is.
        mFingerprintHandler.startListening(mCryptoObject);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stopping here and starting again in onResume keeps the sensor listening only while the
        // dialog is in the foreground.
        mFingerprintHandler.stopListening();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        mActivity = activity;
    }

    public void setMessage(String message){
        mMessageText = message;
    }

    public void setCryptoObject(FingerprintManager.CryptoObject cryptoObject){
        mCryptoObject = cryptoObject;
    }

    public void setCallback(FingerprintDialogCallback callback){
        mCallback = callback;
    }

    @Override
    public void onAuthenticated() {

        // Callback
        if (mCallback != null) {
            mCallback.onAuthenticated();
        }

        dismiss();
    }

    @Override
    public void onError(String errorString) {

        // Callback
        if (mCallback != null) {
            mCallback.onError(errorString);
        }

        // Close
        dismiss();
    }

    /**
     * Receives the outcome before the dialog dismisses itself; onError's argument is null for a
     * user cancel.
     */
    public interface FingerprintDialogCallback {
        void onAuthenticated();
        void onError(String errorString);
    }
}
