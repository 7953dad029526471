/*
 * Encrypts and decrypts strings with AES in ECB mode with PKCS5 padding, carrying ciphertext as
 * hex text; both directions derive the same key from the package name, so text only decrypts under
 * that same package.
 */
package com.galsaza.harmanbar.request.ssl

import com.blankj.utilcode.util.AppUtils
import com.blankj.utilcode.util.EncryptUtils

object AesCipher {
    // The AES key is the MD5 hex string of the app's package name.
    private fun getPackageKey(): String {
        return EncryptUtils.encryptMD5ToString(AppUtils.getAppPackageName())
    }

    fun decrypt(encrypted: String): String {
        // The MD5 hex string is 32 characters, so the key is 32 bytes; the decrypted bytes are
        // turned back into text with the platform default charset.
        return String(EncryptUtils.decryptHexStringAES(encrypted, getPackageKey().toByteArray(), "AES/ECB/PKCS5Padding", null))
    }

    fun encrypt(password: String): String {
        return EncryptUtils.encryptAES2HexString(
            password.toByteArray(),
            getPackageKey().toByteArray(),
            "AES/ECB/PKCS5Padding",
            null
        )
    }
}
