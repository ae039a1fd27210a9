/*
 * Unit checks of KeysService under Robolectric: the triple-DES text round trip and its refusal of
 * altered ciphertext, and the fingerprint key and cipher used with FingerprintHandler. The
 * fingerprint test gives the fingerprint manager's shadow detected hardware and one enrolled
 * finger before the handler is asked whether fingerprint login is available. A failed scan
 * followed by a successful one must reach the callback as one success only.
 */
package com.bellato.idlok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.util.Base64;

import com.bellato.idlok.util.FingerprintHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;

@RunWith(RobolectricTestRunner.class)
public class KeysServiceTest {

    @Test
    public void savedTextDecryptsUnlessAltered() {
        // The ä makes the round trip cover a character outside ASCII.
        String encrypted = KeysService.tripleDesEncryptData("pässword");
        assertNotEquals("pässword", encrypted);
        assertEquals("pässword", KeysService.tripleDesDecryptData(encrypted));

        // One bit of the IV: CBC padding alone would not notice
        byte[] altered = Base64.decode(encrypted, Base64.NO_WRAP);
        // Flipping the low bit of byte 0 must make decryption return null rather than altered
        // text.
        altered[0] ^= 1;
        // Re-encoded with the same NO_WRAP flag, so only the bytes differ and not the Base64
        // layout.
        assertNull(KeysService.tripleDesDecryptData(Base64.encodeToString(altered, Base64.NO_WRAP)));
    }

    @Test
    public void recognisedFingerprintUnlocksTheLogin() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ShadowFingerprintManager fingerprints = Shadow.extract(context.getSystemService(FingerprintManager.class));
        fingerprints.setIsHardwareDetected(true);
        fingerprints.setDefaultFingerprints(1);

        // The key is generated first; initFingerprintCipher is then expected to return a cipher.
        KeysService.getInstance().generateFingerprintKey();
        Cipher cipher = KeysService.getInstance().initFingerprintCipher();
        assertNotNull(cipher);

        final List<String> events = new ArrayList<>();
        FingerprintHandler handler = new FingerprintHandler(context, new FingerprintHandler.FingerprintCallback() {
            @Override
            public void onAuthenticated() {
                events.add("authenticated");
            }

            @Override
            public void onError(String errorString) {
                events.add(errorString);
            }
        });
        assertTrue(handler.isFingerprintAuthAvailable());
        // The cipher is wrapped in a CryptoObject; the shadow's authenticationFails and
        // authenticationSucceeds below then report to the handler.
        handler.startListening(new FingerprintManager.CryptoObject(cipher));
        fingerprints.authenticationFails();
        fingerprints.authenticationSucceeds();
        handler.stopListening();

        // The failed scan added nothing to events: neither callback ran for it, and the success
        // was reported exactly once.
        assertEquals(Collections.singletonList("authenticated"), events);
    }
}
