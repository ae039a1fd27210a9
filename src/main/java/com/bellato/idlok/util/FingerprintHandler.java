package com.bellato.idlok.util;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.CancellationSignal;

/**
 * FingerprintHandler
 *
 * Listens for a fingerprint and reports a recognised one or an error to its callback.
 */
public class FingerprintHandler {

    private final FingerprintManager mFingerprintManager;
    private final FingerprintCallback mCallback;
    private CancellationSignal mCancellationSignal;

    public FingerprintHandler(Context context, FingerprintCallback callback) {
        mFingerprintManager = (FingerprintManager) context.getSystemService(Context.FINGERPRINT_SERVICE);
        mCallback = callback;
    }

    public boolean isFingerprintAuthAvailable() {
        return mFingerprintManager != null
                && mFingerprintManager.isHardwareDetected()
                && mFingerprintManager.hasEnrolledFingerprints();
    }

    public void startListening(FingerprintManager.CryptoObject cryptoObject) {
        if (!isFingerprintAuthAvailable()) {
            return;
        }

        final CancellationSignal cancellationSignal = new CancellationSignal();
        mCancellationSignal = cancellationSignal;
        // A finger that is not recognised (onAuthenticationFailed) or a hint (onAuthenticationHelp) is no error:
        // the user tries again
        mFingerprintManager.authenticate(cryptoObject, cancellationSignal, 0, new FingerprintManager.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                // The cancel that stopListening causes is no error either
                if (!cancellationSignal.isCanceled()) {
                    mCallback.onError(errString.toString());
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
                mCallback.onAuthenticated();
            }
        }, null);
    }

    public void stopListening() {
        if (mCancellationSignal != null) {
            mCancellationSignal.cancel();
            mCancellationSignal = null;
        }
    }

    public interface FingerprintCallback {
        void onAuthenticated();
        void onError(String errorString);
    }
}
