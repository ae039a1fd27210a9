/*
 * Handles device-side cryptography around one RSA key pair kept in the Android Keystore under a
 * caller-chosen alias. generateKey creates the pair, and loadKey retrieves it later, returning
 * null until it exists. getPublicKeyAsString exports the public half as compact Base64.
 * decryptPushMessage uses the private key to unwrap an AES key and then decrypt a payload, while
 * getHash and getSignedData produce SHA-256 digests and RSA signatures.
 */
package com.bellato.library.util;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;
import android.support.annotation.Nullable;
import android.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.x500.X500Principal;

public class SecurityService {

    /**
     * Generates a 2048-bit RSA pair inside the AndroidKeyStore provider. Its self-signed
     * certificate has a fixed subject, serial number 1, and validity from now until ten years
     * ahead.
     */
    public KeyPair generateKey(Context context, String alias) throws InvalidAlgorithmParameterException, NoSuchProviderException, NoSuchAlgorithmException {
        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 10);

        KeyPairGeneratorSpec spec = new KeyPairGeneratorSpec.Builder(context)
                .setAlias(alias)
                .setSubject(new X500Principal("CN=IDComplete, O=Android Authority"))
                .setSerialNumber(BigInteger.ONE)
                .setStartDate(start.getTime())
                .setEndDate(end.getTime())
                .setKeySize(2048)
                .build();

        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
        keyGen.initialize(spec);

        return keyGen.generateKeyPair();
    }

    @Nullable
    public KeyPair loadKey(String aliasIDKey) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException {
        KeyPair myKeyPair = null;

        KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
        // The keystore must be loaded, with no parameters for this provider, before aliases can be
        // queried.
        ks.load(null);

        if (ks.containsAlias(aliasIDKey)) {
            // The cast assumes the alias holds a private key entry, such as generateKey creates.
            // The public key is taken from that entry's certificate.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) ks.getEntry(aliasIDKey, null);
            RSAPublicKey publicKey = (RSAPublicKey) privateKeyEntry.getCertificate().getPublicKey();
            myKeyPair = new KeyPair(publicKey, privateKeyEntry.getPrivateKey());
        }


        return myKeyPair;
    }

    /**
     * Serialises the public key as big-endian exponent bytes followed by modulus bytes, then
     * encodes them as Base64 without line breaks.
     */
    public String getPublicKeyAsString(KeyPair keyPair) {
        RSAPublicKey pub = (RSAPublicKey) keyPair.getPublic();
        BigInteger exponent = pub.getPublicExponent();
        BigInteger modulus = pub.getModulus();

        byte[] exponentArray = exponent.toByteArray();
        byte[] modulusArray = modulus.toByteArray();

        final int eLen = exponentArray.length;
        final int mLen = modulusArray.length;
        byte[] finalArray = new byte[eLen + mLen - 1];

        System.arraycopy(exponentArray, 0, finalArray, 0, eLen);
        // Skips the modulus's first byte because a 2048-bit modulus has its top bit set, so
        // toByteArray returns 257 bytes led by a zero sign byte. With exponent 65537, which takes
        // 3 bytes, the result is 3 + 256 = 259 bytes, or 348 Base64 characters.
        System.arraycopy(modulusArray, 1, finalArray, eLen, mLen - 1);

        // convert bytes to base64 string
        return Base64.encodeToString(finalArray, Base64.NO_WRAP);
    }

    /**
     * Expects data to be Base64 of a 16-byte IV followed by AES-CBC ciphertext. key must be Base64
     * of the AES key encrypted to this pair's RSA public key. The plaintext is returned as UTF-8
     * text.
     */
    public String decryptPushMessage(KeyPair keyPair, String data, String key) throws IllegalBlockSizeException, InvalidKeyException, BadPaddingException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException, UnsupportedEncodingException {
        byte[] requestData = Base64.decode(data, Base64.DEFAULT);
        byte[] requestKey = Base64.decode(key, Base64.DEFAULT);

        byte[] aesKey = getDecoded(keyPair.getPrivate(), requestKey);
        byte[] aesIV = new byte[16];

        // The IV is the first 16 bytes of the payload. Shorter data copies only what exists and
        // leaves the rest zero, and decryptAES is always told the ciphertext starts at offset 16.
        System.arraycopy(requestData, 0, aesIV, 0, (requestData.length > 16 ? 16 : requestData.length));

        byte[] decryptedData = decryptAES(requestData, aesIV.length,
                aesKey, aesIV);

        return new String(decryptedData, "UTF-8");
    }

    public byte[] getSignedData(KeyPair keyPair, byte[] hash) throws NoSuchAlgorithmException, InvalidKeyException, SignatureException {
        // SHA256withRSA hashes its input before signing, so a value from getHash that is passed
        // here is hashed a second time.
        Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initSign(keyPair.getPrivate());
        rsa.update(hash);

        return rsa.sign();
    }

    public byte[] getHash(byte[] data) throws NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        digest.update(data);
        return digest.digest();
    }

    /**
     * Unwraps the RSA-encrypted AES key with PKCS#1 v1.5 padding. Cipher.PRIVATE_KEY has the same
     * int value as Cipher.DECRYPT_MODE, so init puts the cipher in decrypt mode.
     */
    private byte[] getDecoded(Key privateKey, byte[] encoded) throws NoSuchPaddingException, NoSuchAlgorithmException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // get an RSA cipher object
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");

        // decrypt the text using the private key
        cipher.init(Cipher.PRIVATE_KEY, privateKey);
        return cipher.doFinal(encoded);
    }

    private byte[] decryptAES(byte[] fullcipher, int AesIVLength,
                              byte[] dcKey, byte[] AesIV)
            throws NoSuchPaddingException, NoSuchAlgorithmException,
            InvalidKeyException, InvalidAlgorithmParameterException,
            BadPaddingException, IllegalBlockSizeException {

        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");

        SecretKeySpec keySpec = new SecretKeySpec(dcKey, "AES");
        byte[] finalAESIV = new byte[16];
        // The IV is forced to exactly 16 bytes, truncated or zero-padded, because CBC needs an IV
        // of one block.
        System.arraycopy(AesIV, 0, finalAESIV, 0, (AesIV.length <= 16 ? AesIV.length : 16));

        IvParameterSpec IV_AES = new IvParameterSpec(finalAESIV);
        cipher.init(Cipher.DECRYPT_MODE, keySpec, IV_AES);

        // Decrypts only the bytes after the IV, so a 64-byte payload with offset 16 has 48 bytes
        // decrypted.
        return cipher.doFinal(fullcipher, AesIVLength,
                (fullcipher.length - AesIVLength));
    }
}
