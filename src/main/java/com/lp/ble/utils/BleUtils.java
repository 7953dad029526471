/*
 * Static helpers for BLE advertisement parsing and byte conversion, plus locale and Wi-Fi lookups.
 * The scan-record parsers walk length-type-data structures, where each length byte counts the type
 * byte plus the data. copyRange and the integer converters decode the fixed record read by
 * BleDeviceInfo, and copyRange returns null instead of throwing for out-of-range slices.
 */
package com.lp.ble.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.Locale;

public class BleUtils {
    /**
     * Standard advertising data types: 0xFF manufacturer-specific data, 0x16 service data.
     */
    private static final int AD_TYPE_MANUFACTURER_DATA = 0xFF;
    private static final int AD_TYPE_SERVICE_DATA = 0x16;

    /**
     * Out-of-range or null input yields null, e.g. copyRange({1,2,3}, 1, 5); a negative length
     * throws NegativeArraySizeException because the allocation is outside the try.
     */
    public static byte[] copyRange(byte[] byteArr, int startIndex, int length) {
        byte[] result = new byte[length];
        try {
            System.arraycopy(byteArr, startIndex, result, 0, length);
        } catch (Exception e) {
            result = null;
        }

        return result;
    }

    /**
     * Each byte shifts earlier ones left: {0x4c, 0x50} gives 0x4c50. Only the last four bytes
     * survive longer input, and null throws.
     */
    public static int bytesToIntBigEndian(byte[] bytes) {
        int result = 0;
        for (int i = 0; i < bytes.length; i++) {
            result = (result << 8) | bytes[i] & 0xff;
        }
        return result;
    }

    /**
     * Matches by substring: a language containing "de" gives "Ger_de"; English with a region
     * containing "uk" or "gb" gives "en_uk"; anything else gives "en_us".
     */
    private static String getLanguageTag(Context ctx) {
        String languageTag = "en_us";
        Locale locale = ctx.getResources().getConfiguration().locale;
        String region = locale.getCountry();
        String lang = locale.getLanguage();

        if (TextUtils.isEmpty(lang)) {
            return languageTag;
        }

        if ((lang.toLowerCase()).contains("de")) {
            languageTag = "Ger_de";
        } else if (((region.toLowerCase()).contains("uk") || (region.toLowerCase()).contains("gb"))
                && (lang.toLowerCase()).contains("en")) {
            languageTag = "en_uk";
        }
        return languageTag;
    }

    /**
     * Returns the first manufacturer-specific field as default-charset text, or "" on reaching a
     * zero length, zero type or overlong field; {3, 0xFF, 0x41, 0x42} yields "AB". A null record
     * throws NullPointerException.
     */
    public static String parseManufacturerString(byte[] scanRecord) {
        int index = 0;
        while (index < scanRecord.length) {
            int length = scanRecord[index++] & 0xFF;

            //Zero value indicates that we are done with the record now
            if (length == 0) break;

            if (length > scanRecord.length - index) break;

            int type = BleUtils.toUnsignedByte(scanRecord[index]);

            //Zero value indicates that we are done with the record now
            if (type == 0) break;
            byte[] data = Arrays.copyOfRange(scanRecord, index + 1, index + length);

            if (type == AD_TYPE_MANUFACTURER_DATA) {
                return new String(data);
            }

            index += length;
        }

        return "";
    }

    /**
     * Finds the first service-data field, requires its hex to begin with DFFD, and returns the hex
     * text of the next two bytes. Null input returns null; a missing field, another prefix or
     * fewer than four data bytes return "".
     */
    public static String parseServiceData(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }

        int currentPos = 0;
        byte[] serviceData = null;

        try {

            while (currentPos < scanRecord.length) {

                int length = scanRecord[currentPos++] & 0xFF;

                if (length == 0) {
                    break;
                }

                length -= 1;

                int fieldType = scanRecord[currentPos++] & 0xFF;

                if (fieldType == AD_TYPE_SERVICE_DATA) {
                    // copyRange returns null rather than throwing when the declared length
                    // overruns the record, which later yields an empty string.
                    serviceData = BleUtils.copyRange(scanRecord, currentPos, length);

                    break;
                }

                currentPos += length;
            }
        } catch (Exception e) {
            Log.e("LPBLEServiceManager", "unable to parse scan record: " + Arrays.toString(scanRecord));
        }
        if (serviceData != null && serviceData.length >= 0 && BLEHexUtils.toHexString(serviceData).toUpperCase().startsWith("DFFD")) {
            byte[] subData = BleUtils.copyRange(serviceData, 2, serviceData.length - 2);
            if (subData != null && subData.length >= 2) {
                byte[] versionBytes = BleUtils.copyRange(subData, 0, 2);
                if (versionBytes != null) {
                    return BLEHexUtils.toHexString(versionBytes);
                }
            } else {
                return "";
            }
        }
        return "";
    }

    /**
     * Returns the data of the last manufacturer-specific field, starting with its company-code
     * bytes, or null when there is none or the record is null. A parse exception is logged and the
     * result found so far is returned.
     */
    public static byte[] parseManufacturerData(byte[] scanRecord) {
        if (scanRecord == null) {
            return null;
        }

        int currentPos = 0;
        byte[] manufacturerData = null;

        try {

            while (currentPos < scanRecord.length) {

                int length = scanRecord[currentPos++] & 0xFF;

                if (length == 0) {
                    break;
                }

                length -= 1;

                int fieldType = scanRecord[currentPos++] & 0xFF;

                // the last manufacturer-specific field in the record wins
                if (fieldType == AD_TYPE_MANUFACTURER_DATA) {
                    byte companyCodeHigh = scanRecord[currentPos + 1];
                    byte companyCodeLow = scanRecord[currentPos];
                    manufacturerData = BleUtils.copyRange(scanRecord, currentPos, length);
                }

                currentPos += length;
            }
        } catch (Exception e) {
            Log.e("LPBLEServiceManager", "unable to parse scan record: " + Arrays.toString(scanRecord));
        }
        return manufacturerData;
    }

    /**
     * Two lower-case hex digits per byte, zero-padded: {0x0A, 0xFF} gives "0aff". Null or empty
     * input gives null, not an empty string.
     */
    public static String bytesToHex(byte[] bytes) {
        String result = "";
        StringBuilder sum = new StringBuilder(result);
        if (bytes != null && bytes.length > 0) {
            for (int i = 0; i < bytes.length; i++) {
                String item = Integer.toHexString(bytes[i] & 0xFF);
                if (item.length() < 2) {
                    sum.append(0);
                }
                sum.append(item);
            }

            result = sum.toString();
        } else {
            result = null;
        }
        return result;
    }

    /**
     * Mirror of bytesToIntBigEndian reading from the last byte: {0x50, 0x4c} gives 0x4c50; null or
     * empty input gives 0.
     */
    public static int bytesToIntLittleEndian(byte[] bytes) {
        if (bytes == null) {
            return 0;
        }

        int result = 0;
        for (int i = bytes.length - 1; i >= 0; i--) {
            result = (result << 8) | bytes[i] & 0xff;
        }
        return result;
    }

    public static int toUnsignedByte(byte value) {
        // The shift contributes zero, so this equals value & 0xff: (byte) 0xFF becomes 255.
        return 0x00 << 24 | value & 0xff;
    }

    public static WifiInfo getWifiInfo(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        return wifiManager.getConnectionInfo();
    }

    /**
     * Substring checks run in order on the locale's region: e.g. "IN" gives "IN", while an empty
     * or unlisted region such as "FR" falls back to "US".
     */
    public static String getCountryCode(Context context) {

        String countryCode = "US";

        Locale locale = context.getResources().getConfiguration().locale;
        String countryRegion = locale.getCountry();

        if (TextUtils.isEmpty(countryRegion)) {
            return countryCode;
        }

        if (countryRegion.toLowerCase().contains("us") || countryRegion.toLowerCase().contains("um")) {
            countryCode = "US";
        } else if (countryRegion.toLowerCase().contains("de")) {
            countryCode = "DE";
        } else if (countryRegion.toLowerCase().contains("gb")) {
            countryCode = "GB";
        } else if (countryRegion.toLowerCase().contains("jp")) {
            countryCode = "JP";
        } else if (countryRegion.toLowerCase().contains("kr")) {
            countryCode = "KR";
        } else if (countryRegion.toLowerCase().contains("in")) {
            countryCode = "IN";
        } else if (countryRegion.toLowerCase().contains("nz")) {
            countryCode = "NZ";
        } else if (countryRegion.toLowerCase().contains("ca")) {
            countryCode = "CA";
        } else {
            countryCode = "US";
        }

        return countryCode;
    }

    private static String getWifiIpAddress(Context context) {

        WifiInfo wifiInfo = getWifiInfo(context);

        int ipAddress = wifiInfo.getIpAddress();

        // The int holds the IPv4 octets with the first octet in the low byte, so bytes are printed
        // from low to high: 0x04030201 prints octets 1, 2, 3, 4 in that order.
        return (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "."
                + (ipAddress >> 24 & 0xFF);
    }


}
