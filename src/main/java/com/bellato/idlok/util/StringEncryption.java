/*
 * Turns a string into the SHA-1 hash of its UTF-8 bytes, written as lower-case hexadecimal text.
 */
package com.bellato.idlok.util;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class StringEncryption {

    /**
     * SHA-1 of the UTF-8 text as lower-case hex, e.g. "abc" gives "a9993e36...".
     */
    public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // The & 0xff turns a signed byte such as -1 into 255, so it prints as "ff". %02x pads
            // 0x0a to "0a", so SHA-1's 20 bytes always give 40 characters.
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
