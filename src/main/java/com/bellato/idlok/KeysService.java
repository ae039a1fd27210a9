/*
 * Keeps two keys in the Android keystore under fixed aliases and builds ciphers on them. The
 * fingerprint key is made by generateFingerprintKey and handed out, inside an encrypt-mode cipher,
 * by initFingerprintCipher; it is generated with user authentication required, so the keystore
 * lets that cipher be used only after a fingerprint is recognised. The 3DES key is created by
 * getTripleDesKey the first time either static method needs it. tripleDesEncryptData puts a
 * SHA-256 digest in front of the text and the cipher's IV in front of the result, and
 * tripleDesDecryptData takes both off again. Both static methods catch every exception and return
 * null.
 */
package com.bellato.idlok;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * KeysService
 *
 * Keys kept in the Android keystore: the AES key that a fingerprint unlocks for a login, and the 3DES key that
 * protects the username, password and PIN saved in the preferences.
 */
public class KeysService {

    private static final String ANDROID_KEY_STORE = "AndroidKeyStore";
    private static final String FINGERPRINT_KEY_NAME = "com.bellato.idlok.fingerprint.key";
    private static final String TRIPLE_DES_KEY_NAME = "com.bellato.idlok.tripledes.key";
    private static final String FINGERPRINT_TRANSFORMATION = KeyProperties.KEY_ALGORITHM_AES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;
    private static final String TRIPLE_DES_TRANSFORMATION = KeyProperties.KEY_ALGORITHM_3DES + "/"
            + KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7;
    /**
     * 3DES has an 8-byte block, so its CBC IV is 8 bytes; decryption reads this many bytes back
     * from the front of a stored value, where encryption put cipher.getIV().
     */
    private static final int TRIPLE_DES_IV_LENGTH = 8;
    /**
     * Size in bytes of a SHA-256 digest; the plain text of every stored value begins with this
     * many digest bytes.
     */
    private static final int DIGEST_LENGTH = 32;

    /**
     * Created eagerly and holds no state; the 3DES methods are static and do not use it.
     */
    private static KeysService ourInstance = new KeysService();

    private KeysService() {
    }

    public static KeysService getInstance() {
        return ourInstance;
    }

    /**
     * Creates the key that only a recognised fingerprint unlocks, replacing the one before.
     */
    public void generateFingerprintKey() {
        try {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE);
            // Block mode and padding match FINGERPRINT_TRANSFORMATION, since the keystore refuses
            // to init a cipher whose mode or padding the key was not created for. Generating under
            // an alias that already exists replaces the old key.
            keyGenerator.init(new KeyGenParameterSpec.Builder(FINGERPRINT_KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .setUserAuthenticationRequired(true)
                    .build());
            keyGenerator.generateKey();
        } catch (GeneralSecurityException e) {
            // The failure is only logged, so the caller cannot tell; initFingerprintCipher then
            // finds no key and returns null.
            Log.e(getClass().getName(), "Fingerprint key generation failed", e);
        }
    }

    /**
     * A cipher on the fingerprint key for a FingerprintManager.CryptoObject, or null when no key was generated.
     * Throws when the key can't be used, e.g. after the enrolled fingerprints changed.
     */
    public Cipher initFingerprintCipher() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        // The Android keystore takes no stream or password; load(null) only makes it ready to
        // read.
        keyStore.load(null);

        // Keystore keys have no password, hence null.
        SecretKey key = (SecretKey) keyStore.getKey(FINGERPRINT_KEY_NAME, null);
        if (key == null) {
            return null;
        }

        Cipher cipher = Cipher.getInstance(FINGERPRINT_TRANSFORMATION);
        // No IV is passed, so in encrypt mode the provider creates one; it can be read back with
        // cipher.getIV().
        cipher.init(Cipher.ENCRYPT_MODE, key);
        return cipher;
    }

    /**
     * Base64 of the IV followed by the encrypted SHA-256 digest and text; null on failure.
     */
    public static String tripleDesEncryptData(String data) {
        try {
            byte[] text = data.getBytes(StandardCharsets.UTF_8);
            // Layout before encryption is digest then text. Example: "abc" is 3 bytes, so plain is
            // 35 bytes; PKCS7 pads it to 40, the result is 8 IV bytes plus 40, i.e. 48 bytes and
            // 64 Base64 characters.
            byte[] plain = new byte[DIGEST_LENGTH + text.length];
            System.arraycopy(MessageDigest.getInstance("SHA-256").digest(text), 0, plain, 0, DIGEST_LENGTH);
            System.arraycopy(text, 0, plain, DIGEST_LENGTH, text.length);

            Cipher cipher = Cipher.getInstance(TRIPLE_DES_TRANSFORMATION);
            // The first call of either static method creates the key.
            cipher.init(Cipher.ENCRYPT_MODE, getTripleDesKey());
            // The IV the provider chose must be stored, because decryption needs the same one.
            byte[] iv = cipher.getIV();
            byte[] encrypted = cipher.doFinal(plain);

            byte[] result = new byte[iv.length + encrypted.length];
            System.arraycopy(iv, 0, result, 0, iv.length);
            System.arraycopy(encrypted, 0, result, iv.length, encrypted.length);
            // NO_WRAP keeps the string on one line and matches the flag used when decoding.
            return Base64.encodeToString(result, Base64.NO_WRAP);
        } catch (Exception e) {
            Log.e(KeysService.class.getName(), "3DES encryption failed", e);
            return null;
        }
    }

    /**
     * The text that tripleDesEncryptData encrypted, or null when it can't be decrypted or was altered.
     */
    public static String tripleDesDecryptData(String data) {
        try {
            // Invalid Base64 throws and ends in the catch, so the result is null.
            byte[] encrypted = Base64.decode(data, Base64.NO_WRAP);

            Cipher cipher = Cipher.getInstance(TRIPLE_DES_TRANSFORMATION);
            // The first 8 bytes are the IV; a value shorter than that throws and yields null.
            cipher.init(Cipher.DECRYPT_MODE, getTripleDesKey(),
                    new IvParameterSpec(encrypted, 0, TRIPLE_DES_IV_LENGTH));
            // The rest is the ciphertext; a wrong key or broken padding throws here.
            byte[] plain = cipher.doFinal(encrypted, TRIPLE_DES_IV_LENGTH, encrypted.length - TRIPLE_DES_IV_LENGTH);

            // A plain text shorter than the digest makes copyOfRange throw, which also yields
            // null.
            byte[] text = Arrays.copyOfRange(plain, DIGEST_LENGTH, plain.length);
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text);
            // A digest that does not match the text means the value was changed or was not written
            // by tripleDesEncryptData; null is returned instead of wrong text.
            if (!MessageDigest.isEqual(digest, Arrays.copyOf(plain, DIGEST_LENGTH))) {
                return null;
            }
            return new String(text, StandardCharsets.UTF_8);
        } catch (Exception e) {
            Log.e(KeysService.class.getName(), "3DES decryption failed", e);
            return null;
        }
    }

    /**
     * The 3DES key, generated in the keystore on first use.
     */
    private static synchronized SecretKey getTripleDesKey() throws GeneralSecurityException, IOException {
        // Synchronized on the class, so two first calls cannot both see the alias missing and each
        // generate a key.
        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE);
        keyStore.load(null);

        // The key is made only when the alias is absent; afterwards the same key is returned, so
        // values saved earlier can still be decrypted.
        if (!keyStore.containsAlias(TRIPLE_DES_KEY_NAME)) {
            KeyGenerator keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_3DES, ANDROID_KEY_STORE);
            keyGenerator.init(new KeyGenParameterSpec.Builder(TRIPLE_DES_KEY_NAME,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                    .build());
            // The new key is returned directly, without a second keystore lookup.
            return keyGenerator.generateKey();
        }
        return (SecretKey) keyStore.getKey(TRIPLE_DES_KEY_NAME, null);
    }
}
