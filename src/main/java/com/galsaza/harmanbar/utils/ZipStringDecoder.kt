/*
 * Turns a Base64 string of zlib-compressed data into text. decompressBase64 decodes the Base64,
 * and decompress then inflates the bytes in 1024-byte chunks until the stream reports it is
 * finished. The result is built into a String with the platform default charset.
 */
package com.galsaza.harmanbar.utils

import android.util.Base64
import com.galsaza.harmanbar.utils.log.LogManager
import java.io.ByteArrayOutputStream
import java.util.zip.Inflater

object ZipStringDecoder {
    fun decompressBase64(zipString: String): String {
        val zipBytes = Base64.decode(zipString, Base64.DEFAULT)
        val decomBytes = decompress(zipBytes)
        return String(decomBytes)
    }

    fun decompress(zipBytes: ByteArray): ByteArray {
        val outputStream = ByteArrayOutputStream(zipBytes.size)
        val decompressor = Inflater()
        try {
            decompressor.setInput(zipBytes)
            val buffer = ByteArray(1024)
            while (!decompressor.finished()) {
                val n = decompressor.inflate(buffer)
                outputStream.write(buffer, 0, n)
            }
        } catch (e: Exception) {
            LogManager.logDebug("LogTag", "decompress Exception $e")
        } finally {
            decompressor.end()
        }

        return outputStream.toByteArray()
    }
}
