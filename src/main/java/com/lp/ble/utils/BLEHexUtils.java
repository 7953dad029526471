package com.lp.ble.utils;

/**
 * 字节数组转十六进制字符串
 */
public class BLEHexUtils {

    /**
     * Two lowercase hex digits per byte, e.g. {0xDF, 0xFD} gives "dffd"; "" for null or empty input.
     */
    public static String toHexString(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 0xF masks drop the sign extension of negative bytes, so 0xDF gives 'd' then
            // 'f'.
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString();
    }
}
