/*
 * Checks that SimpleScannerActivity, handed a decoded QR result, finishes with RESULT_OK and
 * returns the text under the extra name the add-account screen reads.
 */
package com.bellato.idlok.scaner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleScannerActivityTest {

    /** AddAccountFragment puts data.getStringExtra("scannedCode") into the UIN field. */
    @Test
    public void aScannedCodeIsReturnedUnderTheKeyAddAccountReads() {
        SimpleScannerActivity scanner = Robolectric.buildActivity(SimpleScannerActivity.class).setup().get();

        // handleResult is called directly with a ready result, so no camera scan runs.
        scanner.handleResult(new Result("UIN-1001", null, null, BarcodeFormat.QR_CODE));

        assertTrue(scanner.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(scanner).getResultCode());
        assertEquals("UIN-1001", shadowOf(scanner).getResultIntent().getStringExtra("scannedCode"));
    }
}
