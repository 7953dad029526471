/*
 * Wraps AES in CBC mode with PKCS5 padding for strings and whole files, plus hex conversion
 * helpers. Every entry point first stretches the caller's key with padKey and then builds a cipher
 * whose IV is a zero-filled array. Because of that, text from encryptToHex decrypts with
 * decryptHex only under the same key string. String results travel as uppercase hex through
 * bytesToHex, or as Base64. The file methods stream through a cipher from createCipher and write
 * their output to the path formed by tempDir concatenated with fileName.
 */
package com.zentalia.statisticslibrary.utils;

import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 该类提供一组方法用于进行AES加密、解密操作
 *
 */
public class AesCrypto {


    /**
     * Minimum key length in characters that padKey stretches shorter keys to; 16 single-byte
     * characters give a 16-byte AES-128 key.
     */
    private static final int BLOCK_SIZE = 16;
    /**
     * Filler that padKey appends one character at a time; changing it changes every derived key,
     * so data already encrypted would no longer decrypt.
     */
    private static final String PAD_STRING = "0";


    /**
     * Digit table indexed by a nibble value from 0 to 15 in byteToHex, which is why all hex output
     * is uppercase.
     */
    private static final String HEX_CHARS = "0123456789ABCDEF";


    /**
     * Uses the platform default charset, unlike the UTF-8 conversion in the encrypt methods;
     * hexToString reverses it under that same default charset.
     */
    public static String stringToHex(String str) {
        return bytesToHex(str.getBytes());
    }

    /**
     * decrypt hexString
     */
    public static String decryptHex(String key,String hex) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        key = padKey(key,BLOCK_SIZE,PAD_STRING);
        // The hex must decode to the whole ciphertext: a length that is not a multiple of 16 bytes
        // gives IllegalBlockSizeException, and a wrong key usually gives BadPaddingException from
        // doFinal.
        byte[] cipherBytes = hexToBytes(hex);
        byte[] plainBytes = decryptAes(key.getBytes(),cipherBytes);

        return new String(plainBytes,"utf-8");
    }

    public static String encryptToBase64(String key,String str) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        key = padKey(key,BLOCK_SIZE,PAD_STRING);
        byte[] encry = encryptAes(key.getBytes(),str.getBytes("utf-8"));
        // Base64.DEFAULT wraps long output into lines and ends it with a newline, so callers
        // comparing or embedding this text may need to trim it.
        return Base64.encodeToString(encry,Base64.DEFAULT);
    }

    public static String encryptToHex(String key,String str) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        key = padKey(key, BLOCK_SIZE, PAD_STRING);
        // Produces the same bytes encryptAes would for the same key and text, since both build an
        // identical cipher; decryptHex accepts this output.
        byte[] encry = encryptAesCbc(key.getBytes(),str.getBytes("utf-8"));
        return bytesToHex(encry);
    }

    /**
     * A fresh Cipher is created on each call, so callers share no cipher state; the IV is a zeroed
     * array of the block size, 16 bytes for AES.
     */
    private static byte[] encryptAes(byte[] key, byte[] cleartext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = new byte[mCipher.getBlockSize()];
        IvParameterSpec ivParamsSpec = new IvParameterSpec(iv);
        mCipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParamsSpec);
        return mCipher.doFinal(cleartext);
    }

    private static byte[] encryptAesCbc(byte[] key, byte[] cleartext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = new byte[mCipher.getBlockSize()];
        IvParameterSpec ivParamsSpec = new IvParameterSpec(iv);
        mCipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParamsSpec);
        return mCipher.doFinal(cleartext);
    }

    /**
     * Must match the encrypt side exactly, in transformation and zero IV; doFinal checks and
     * strips the PKCS5 padding.
     */
    private static byte[] decryptAes(byte[] key, byte[] ciphertext) throws InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {

        SecretKeySpec skeySpec = new SecretKeySpec(key, "AES");
        Cipher mCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        byte[] iv = new byte[mCipher.getBlockSize()];
        IvParameterSpec ivParamsSpec = new IvParameterSpec(iv);
        mCipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParamsSpec);
        return mCipher.doFinal(ciphertext);
    }

    /**
     * Appends padString until the length reaches blockSize, so "abc" becomes "abc" followed by
     * thirteen "0" characters. A key already at least that long comes back unchanged, so a
     * 20-character key stays 20 characters, and AES rejects it because only 16, 24 or 32 byte keys
     * are valid. A null key throws NullPointerException.
     */
    private static String padKey(String key,int blockSize,String padString){
        int counts = key.length();
        if (counts < blockSize) {
            while(counts < blockSize) {
                key = new StringBuffer().append(key).append(padString).toString();
                counts = key.length();
            }
        }

        return key;
    }

    public static String hexToString(String str) {
        return new String(hexToBytes(str));
    }

    /**
     * Reads two characters per byte, so an odd trailing character is dropped and a non-hex pair
     * throws NumberFormatException. For example, "FF" parses to 255, which byteValue wraps to -1.
     */
    public static byte[] hexToBytes(final String str) {
        byte[] bytes = new byte[str.length() / 2];
        for (int index = 0; index < bytes.length; index++) {
            int pos = index * 2;
            String temp = str.substring(pos, pos + 2);

            bytes[index] = Integer.valueOf(temp, 16).byteValue();
        }

        return bytes;
    }

    /**
     * Null input yields an empty string rather than an exception; otherwise every byte becomes
     * exactly two characters.
     */
    public static String bytesToHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        StringBuffer buffer = new StringBuffer(bytes.length * 2);
        for (int index = 0; index < bytes.length; index++) {
            byteToHex(buffer, bytes[index]);
        }

        return buffer.toString();
    }

    /**
     * The shift sign-extends a negative byte, so the 0x0F mask is what keeps the high nibble in
     * range: -1 (0xFF) gives index 15 twice, producing "FF".
     */
    private static void byteToHex(StringBuffer srcBuf, byte value) {
        srcBuf.append(HEX_CHARS.charAt((value >> 4) & 0X0F));
        srcBuf.append(HEX_CHARS.charAt(value & 0X0F));
    }


    /**
     * 创建密码器
     */
    public static Cipher createCipher(String key, int mode) {

        Cipher cipher = null;
        // Checked exceptions are rewrapped: a missing algorithm or padding becomes
        // IllegalStateException, and a bad key or IV becomes IllegalArgumentException. The file
        // methods do not catch either of these.
        try {
            key = padKey(key, BLOCK_SIZE, PAD_STRING);
            byte[] raw = key.getBytes();
            SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");

            byte[] iv = new byte[cipher.getBlockSize()];
            IvParameterSpec ivParamsSpec = new IvParameterSpec(iv);
            cipher.init(mode, skeySpec, ivParamsSpec);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchPaddingException e) {
            throw new IllegalStateException(e);
        } catch (InvalidKeyException e) {
            throw new IllegalArgumentException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new IllegalArgumentException(e);
        }
        return cipher;
    }

    /**
     * 加密文件
     *
     * @param file 需要加密的文件
     * @param tempDir 输出到的目录
     * @param fileName 输出文件的文件名
     * @param fileKey 输出文件的密钥
     * @return 返回加密后的文件
     */
    public static File encryptFile(File file, String fileName,String tempDir, String fileKey) {
        // The output path is plain string concatenation, so tempDir needs a trailing separator, or
        // it acts as a prefix of the file name.
        File out = null;
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        Cipher cipher = null;
        try {
            inputStream = new FileInputStream(file);
            out = new File(tempDir+fileName);
            outputStream = new FileOutputStream(out);
            // The cipher is created after the output stream has opened the file, so a rejected key
            // throws out of this method and leaves an empty output file behind.
            cipher = createCipher(fileKey, Cipher.ENCRYPT_MODE);
            // 以加密流写入文件
            CipherInputStream cipherInputStream = new CipherInputStream(inputStream, cipher);
            byte[] cache = new byte[1024];
            int nRead = 0;
            // Reading through CipherInputStream encrypts as it goes, and the padded final block
            // arrives once the input ends. Output therefore rounds the length up to the next
            // multiple of 16: 1000 bytes become 1008, and 1024 become 1040.
            while ((nRead = cipherInputStream.read(cache)) != -1) {
                outputStream.write(cache, 0, nRead);
                outputStream.flush();
            }
            cipherInputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {

            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // I/O errors are only printed. The result is null if the input could not be opened, and
        // otherwise it may point at a partial file.
        return out;
    }

    /**
     * 解密文件
     *
     * @param file 需要解密的文件
     * @param tempDir 输出到的目录
     * @param fileName 输出文件的文件名
     * @param fileKey 输出文件的密钥
     * @return 返回解密后的文件
     */
    public static File decryptFile(File file, String fileName,String tempDir, String fileKey) {
        FileInputStream mFileInputStream = null;
        FileOutputStream mFileOutputStream = null;
        File out = null;
        try {

            // The cipher is built before any file is touched, so a bad key throws before the
            // output file exists.
            Cipher cipher = createCipher(fileKey, Cipher.DECRYPT_MODE);
            out = new File(tempDir + fileName);
            // 读取加密文件
            mFileInputStream = new FileInputStream(file);

            // 以解密流写入文件
            mFileOutputStream = new FileOutputStream(out);
            CipherOutputStream mCipherOutputStream =
                    new CipherOutputStream(mFileOutputStream, cipher);
            byte[] cache = new byte[1024];
            int nRead = 0;
            while ((nRead = mFileInputStream.read(cache)) >= 0) {
                mCipherOutputStream.write(cache, 0, nRead);
            }
            // Closing the cipher stream runs the final block and removes the padding; without this
            // close, the tail of the plaintext would never be written.
            mCipherOutputStream.close();

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (mFileInputStream != null) {
                try {
                    mFileInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (mFileOutputStream != null) {
                try {
                    mFileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return out;
    }


}
