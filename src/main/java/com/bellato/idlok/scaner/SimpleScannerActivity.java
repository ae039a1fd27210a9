package com.bellato.idlok.scaner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.bellato.idlok.R;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import java.util.Collections;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

/**
 * Scans one QR code with the camera and returns its text as the "scannedCode" extra with
 * RESULT_OK. Back returns RESULT_CANCELED. The caller must hold the CAMERA permission.
 */
public class SimpleScannerActivity extends AppCompatActivity implements ZXingScannerView.ResultHandler {

    private static final String SCANNED_CODE = "scannedCode";

    private ZXingScannerView mScannerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mScannerView = new ZXingScannerView(this);
        mScannerView.setFormats(Collections.singletonList(BarcodeFormat.QR_CODE));
        setContentView(mScannerView);
        setTitle(R.string.text_scan_code);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The camera is held only while the activity is in front.
        mScannerView.setResultHandler(this);
        mScannerView.startCamera();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mScannerView.stopCamera();
    }

    @Override
    public void handleResult(Result rawResult) {
        Intent data = new Intent();
        data.putExtra(SCANNED_CODE, rawResult.getText());
        setResult(RESULT_OK, data);
        finish();
    }
}
