package com.bellato.idlok;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.util.Base64;

import com.bellato.library.IDComplete;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceKeyTest {

    @Test
    public void pushMessageForTheKeyMadeAtStartDecrypts() throws Exception {
        KeyPair keyPair = IDComplete.getInstance().loadKey();
        assertNotNull(keyPair);

        // As the server does: a new AES key wrapped for the device's public key, the IV in front of the data
        KeyGenerator aesGenerator = KeyGenerator.getInstance("AES");
        aesGenerator.init(256);
        SecretKey aesKey = aesGenerator.generateKey();
        byte[] iv = new byte[16];
        new SecureRandom().nextBytes(iv);
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS7Padding");
        aes.init(Cipher.ENCRYPT_MODE, aesKey, new IvParameterSpec(iv));
        byte[] body = aes.doFinal("{\"Type\":\"1\"}".getBytes(StandardCharsets.UTF_8));
        byte[] data = new byte[iv.length + body.length];
        System.arraycopy(iv, 0, data, 0, iv.length);
        System.arraycopy(body, 0, data, iv.length, body.length);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.ENCRYPT_MODE, keyPair.getPublic());
        byte[] wrappedKey = rsa.doFinal(aesKey.getEncoded());

        assertEquals("{\"Type\":\"1\"}", IDComplete.getInstance().decryptPushMessage(keyPair,
                Base64.encodeToString(data, Base64.NO_WRAP), Base64.encodeToString(wrappedKey, Base64.NO_WRAP)));
    }
}
