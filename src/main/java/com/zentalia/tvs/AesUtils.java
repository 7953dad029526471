/*
 * Decrypts a Base64 string with AES in CBC mode without padding, using the key string's
 * default-charset bytes and a new one-block IV array. Returns the UTF-8 text, or null after
 * printing the stack trace if any step throws.
 */
package com.zentalia.tvs;

import android.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesUtils {

    public static String decrypt(String value, String key) {
        try {
            byte[] raw = key.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            // With NoPadding, the decoded input must be a whole number of 16-byte blocks.
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
            byte[] iv = new byte[cipher.getBlockSize()];
            IvParameterSpec ivParams = new IvParameterSpec(iv);
            cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParams);
            byte[] encrypted = Base64.decode(value.getBytes(), Base64.DEFAULT);
            byte[] original = cipher.doFinal(encrypted);
            return new String(original, "UTF-8");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

}
