/*
 * Static helpers that turn device data into app model objects: they classify UPnP devices by type,
 * build a DeviceItem from a device's identity, decode a hex-encoded and encrypted Wi-Fi key, and
 * parse status and slave-list JSON into DeviceItemStatus and DeviceItem objects. None of the
 * methods share state. Each method catches its own exceptions and returns a default or partly
 * filled result instead of throwing.
 */
package com.android.wiimu.utils;

import android.text.TextUtils;

import com.android.wiimu.model.DeviceItem;
import com.android.wiimu.model.DeviceItemStatus;
import com.zentalia.ble.utils.AesCBC;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.teleal.cling.model.meta.Device;
import org.teleal.cling.model.meta.DeviceIdentity;
import org.teleal.cling.model.types.DeviceType;

public class WiimuDeviceUtils {

    /**
     * Returns true only when the device type string matches "MediaServer" ignoring case, by
     * upper-casing both sides. A null device gives false, and so does any exception from reading
     * the type, such as a null type string.
     */
    public static boolean isMediaServerDevice(Device device) {
        if (device == null) {
            return false;
        }

        try {
            DeviceType type = device.getType();
            String str = type.getType();
            if (str.toUpperCase().equals("MediaServer".toUpperCase())) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Same case-insensitive check as isMediaServerDevice, but against "MediaRenderer".
     */
    public static boolean isMediaRenderDevice(Device device) {
        if (device == null)
            return false;

        try {
            DeviceType type = device.getType();
            String str = type.getType();
            if (str.toUpperCase().equals("MediaRenderer".toUpperCase())) {
                return true;
            }
        } catch (Exception e) {
        }

        return false;
    }

    /**
     * Always returns a non-null item. If the device is null or any step fails, the Throwable is
     * swallowed and the item keeps only what was set before the failure, so it may have the UDN
     * but no IP.
     */
    public static DeviceItem convertDeviceItem(Device device) {
        DeviceItem item = new DeviceItem();

        try {
            DeviceIdentity iden = device.getIdentity();
            String theUdn = iden.getUdn().toString();
            item.setUpnp_uuid(theUdn);

            String ip = null;
            String content = iden.toString();
            // Without the marker the IP cannot be found, so the item is returned with just the
            // UDN.
            if (!content.contains("Descriptor"))
                return item;
            // the descriptor URL follows "Descriptor" and one separator character
            int descriptorIndex = content.indexOf("Descriptor");
            // 10 is the length of "Descriptor" and 1 skips the separator. Everything after it must
            // parse as a URL, or the MalformedURLException leaves the IP unset.
            String middle = content.substring(descriptorIndex + 10 + 1);
            URL url = new URL(middle);
            ip = url.getHost();

            item.getDevStatus().setIP(ip);
        } catch (Throwable e) {
        }

        return item;
    }

    /**
     * Decodes pairs of upper-case hex digits into bytes and builds a String from them with the
     * platform default charset, so "4142" becomes "AB". An odd trailing character is ignored
     * because the byte count is length/2. Null input gives "".
     */
    private static String hexStr2Str(String hexStr) {
        if (hexStr == null) {
            return "";
        }

        String hexDigits = "0123456789ABCDEF";
        char[] hexs = hexStr.toCharArray();
        byte[] bytes = new byte[hexStr.length() / 2];
        int n;
        for (int i = 0; i < bytes.length; i++) {
            n = hexDigits.indexOf(hexs[2 * i]) * 16;
            n += hexDigits.indexOf(hexs[2 * i + 1]);
            bytes[i] = (byte) (n & 0xff);
        }
        return new String(bytes);
    }

    /**
     * Hex-decodes the input, AES-CBC-decrypts it with the given key, cuts the plaintext at its
     * first zero byte, then hex-decodes that again. For example, a plaintext of "414243" followed
     * by zero padding is trimmed to "414243" and returned as "ABC". Empty or null input gives "",
     * and a null decrypt result gives null.
     */
    public static String convertPsk(String encryptedPskInHex, String key) {
        String encryptedPsk = hexStr2Str(encryptedPskInHex);
        if (TextUtils.isEmpty(encryptedPsk)) {
            return "";
        }

        String decryptStr = AesCBC.decrypt(encryptedPsk, key);
        if (decryptStr == null) {
            return null;
        }

        byte[] decryptStrBytes = decryptStr.getBytes();
        int index = -1;
        for (int i = 0; i < decryptStrBytes.length; ++i) {
            if (decryptStrBytes[i] == (byte) 0) {
                index = i;
                break;
            }
        }

        byte[] trimDecryptStrBytes = decryptStrBytes;
        // Trimming happens only for index > 0. A zero in the first byte, or no zero at all, keeps
        // the whole buffer.
        if (index > 0) {
            trimDecryptStrBytes = Arrays.copyOfRange(decryptStrBytes, 0, index);
        }

        return hexStr2Str(new String(trimDecryptStrBytes));
    }

    /**
     * Removes every double quote, not only the outer pair, then trims whitespace. So "\"My Net\""
     * becomes "My Net", and null stays null.
     */
    public static String makeSSIDNoneQuoted(String ssid) {
        if (ssid != null) {
            ssid = ssid.replace("\"", "");
            return ssid.trim();
        }
        return null;
    }

    /**
     * Copies each known key from the status JSON into a new DeviceItemStatus, and only when the
     * key is present. Any exception, including malformed JSON or a non-numeric port, stops parsing
     * at that point and returns the object filled so far.
     */
    public static DeviceItemStatus getMasterDeviceStatus(String jsonStr) {
        DeviceItemStatus dis = new DeviceItemStatus();

        try {
            JSONObject json = new JSONObject(jsonStr);

            if (json.has("uuid"))
                dis.setUuid(json.getString("uuid"));

            if (json.has("apcli0")) {
                String value = json.getString("apcli0");
                if (TextUtils.equals("0.0.0.0", value)) {
                    if (json.has("ra0")) {
                        value = json.getString("ra0");
                        dis.setIP(value);
                    }
                } else {
                    dis.setIP(value);
                }
            }

            if (json.has("ssid"))
                dis.setSSID(json.getString("ssid"));

            if (json.has("hideSSID"))
                dis.setHideSSID(json.getString("hideSSID"));

            if (json.has("upnp_uuid"))
                dis.setUpnp_uuid(json.getString("upnp_uuid"));

            if (json.has("GroupName"))
                dis.setGroupName(json.getString("GroupName"));

            if (json.has("project"))
                dis.setProject(json.getString("project"));

            if (json.has("mcu_ver"))
                dis.setMcu_ver(json.getString("mcu_ver"));

            if (json.has("mcu_ver_new"))
                dis.setMcu_ver_new(json.getString("mcu_ver_new"));

            if (json.has("Release"))
                dis.setRelease(json.getString("Release"));

            if (json.has("build"))
                dis.setBuild(json.getString("build"));

            if (json.has("VersionUpdate"))
                dis.setVersionUpdate(json.getString("VersionUpdate"));

            if (json.has("upnp_version"))
                dis.setUpnp_version(json.getString("upnp_version"));

            if (json.has("new_version"))
                dis.setNewVer(json.getString("new_version"));
            // When both keys are present, NewVer wins because it is written last.
            if (json.has("NewVer"))
                dis.setNewVer(json.getString("NewVer"));

            if (json.has("DeviceName"))
                dis.setDeviceName(json.getString("DeviceName"));

            if (json.has("hardware"))
                dis.setHardware(json.getString("hardware"));

            if (json.has("firmware"))
                dis.setFirmware(json.getString("firmware"));

            if (json.has("WifiChannel"))
                dis.setWifiChannel(json.getString("WifiChannel"));

            if (json.has("eth2"))
                dis.setEth2(json.getString("eth2"));

            if (json.has("internet"))
                dis.setInternet(json.getInt("internet"));

            if (json.has("netstat"))
                dis.setNetstat(json.getInt("netstat"));

            if (json.has("language"))
                dis.setLanguage(json.getString("language"));

            // The languages value arrives as a hex string and is converted to a long, then cast
            // down to int.
            if (json.has("languages"))
                dis.setLanguages((int) ByteIntConverter.hexToLong(json.getString("languages")));

            if (json.has("Release"))
                dis.setRelease(json.getString("Release"));

            if (json.has("RSSI"))
                dis.setRssi(json.getString("RSSI"));

            // Normalises the security string, ignoring case. "https/3.0" becomes "https 3.0",
            // "https/2.0" becomes "https 2.0", and "https" stays as is. Anything else, or a
            // missing key, becomes "http".
            String security = "http";
            if (json.has("security")) {
                String value = json.getString("security");
                if ("https/3.0".equalsIgnoreCase(value)) {
                    security = "https 3.0";
                } else if ("https/2.0".equalsIgnoreCase(value)) {
                    security = "https 2.0";
                } else if ("https".equalsIgnoreCase(value)) {
                    security = "https";
                } else {
                    security = "http";
                }
            }
            dis.setSecurity(security);

            if (json.has("securemode")) {
                String securemode = json.getString("securemode");
                dis.setSecuremode(securemode);
            }

            // With securemode "0" the psk is forced to empty even if the JSON has one.
            if (dis.getSecuremode().equals("0")) {
                dis.setPsk("");
            } else {
                if (json.has("psk"))
                    dis.setPsk(json.getString("psk"));
            }

            if (json.has("uart_pass_port"))
                dis.setUart_pass_port(Integer.parseInt(json.getString("uart_pass_port")));

            // The presence of communication_port also sets the iscommunication flag to true.
            if (json.has("communication_port")) {
                dis.setCommunication_port(Integer.parseInt(json.getString("communication_port")));
                dis.setIscommunication(true);
            }

            if (json.has("streams"))
                dis.setStreams((int) ByteIntConverter.hexToLong(json.getString("streams")));
            if (json.has("streams_all")) {
                dis.setStreamAll((int) ByteIntConverter.hexToLong(json.getString("streams_all")));
                // The binary digits are reversed so that character i of the string is bit i. For
                // example, 0x6 gives "110", which becomes "011", so bit 0 is '0' and bits 1 and 2
                // are '1'.
                StringBuffer stringBuffer = new StringBuffer(Long.toBinaryString(dis.getStreamAll()));
                dis.setStreamAllStr(stringBuffer.reverse().toString());
            } else {
                // field absent: all bits set
                dis.setStreamAll(0xffffffff);
            }

            if (json.has("external"))
                dis.setExternal((int) ByteIntConverter.hexToLong(json.getString("external")));

            if (json.has("preset_key")) {
                dis.setPreset_key(json.getInt("preset_key"));

                // a value of 0 falls back to the default of 6
                if (dis.getPreset_key() == 0) {
                    dis.setPreset_key(6);
                }
            } else {
                dis.setPreset_key(6);
            }

            if (json.has("plm_support"))
                dis.setPlm_support((int) ByteIntConverter.hexToLong(json.getString("plm_support")));

            if (json.has("usb"))
                dis.setUsb(json.getString("usb"));

            if (json.has("capability"))
                dis.setCapability((int) ByteIntConverter.hexToLong(json.getString("capability")));

            if (json.has("cap1"))
                dis.setCap1((int) ByteIntConverter.hexToLong(json.getString("cap1")));

            if (json.has("time"))
                dis.setTime(json.getString("time"));

            if (json.has("alexa_ver"))
                dis.setAlexa_ver(json.getString("alexa_ver"));

            if (json.has("iheartradio_new"))
                dis.setIheartradio_new(json.getString("iheartradio_new"));

            if (json.has("tvs_ver"))
                dis.setTvs_ver(json.getString("tvs_ver"));

            if (json.has("dueros_ver"))
                dis.setDueros_ver(json.getString("dueros_ver"));

            if (json.has("auth"))
                dis.setAuth(json.getString("auth"));

            if (json.has("encry"))
                dis.setEncry(json.getString("encry"));

            if (json.has("region"))
                dis.setRegion(json.getString("region"));

            if (json.has("date"))
                dis.setDate(json.getString("date"));

            if (json.has("tz"))
                dis.setTz(json.getInt("tz"));

            if (json.has("tz2"))
                dis.setTz2(json.getInt("tz2"));

            if (json.has("device_status"))
                dis.setDevice_status(json.getInt("device_status"));

            if (json.has("AlexaStatus"))
                dis.setAlexaStatus(json.getInt("AlexaStatus"));

            if (json.has("IotStatus"))
                dis.setIotStatus(json.getInt("IotStatus"));

            if (json.has("MAC"))
                dis.setMac(json.getString("MAC"));

            if (json.has("STA_MAC"))
                dis.setSta_mac(json.getString("STA_MAC"));

            if (json.has("mqtt_support"))
                dis.setMqtt_support(json.getInt("mqtt_support"));

            if (json.has("group"))
                dis.setGroup(json.getInt("group"));

            if (json.has("group_prefer"))
                dis.setGroup_prefer(json.getInt("group_prefer"));

            if (json.has("master_uuid"))
                dis.setMaster_uuid(json.getString("master_uuid"));

            if (json.has("ota_interface_ver"))
                dis.setOta_interface_ver(json.getString("ota_interface_ver"));

        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }

        return dis;
    }

    /**
     * Builds one DeviceItem per entry of the slave_list array, each marked as a slave and holding
     * its own DeviceItemStatus. A missing or empty array gives an empty list. An exception
     * part-way through returns the items added before it.
     */
    public static List<DeviceItem> getSlaveDevices(String jsonStr) {
        List<DeviceItem> out = new ArrayList<DeviceItem>();

        try {
            JSONObject json = new JSONObject(jsonStr);

            if (json.has("slave_list")) {
                JSONArray array = json.getJSONArray("slave_list");
                if (array == null || array.length() == 0)
                    return out;

                int slaveCount = array.length();
                for (int i = 0; i < slaveCount; ++i) {
                    DeviceItem item = new DeviceItem();
                    DeviceItemStatus dis = new DeviceItemStatus();

                    JSONObject obj = array.getJSONObject(i);

                    if (obj.has("uuid")) {
                        dis.setUuid(obj.getString("uuid"));
                        // A slave's uuid is also used as its upnp_uuid.
                        dis.setUpnp_uuid(dis.getUuid());
                    }

                    if (obj.has("ip"))
                        dis.setIP(obj.getString("ip"));

                    if (obj.has("ssid"))
                        dis.setSSID(obj.getString("ssid"));

                    if (obj.has("name"))
                        dis.setDeviceName(obj.getString("name"));

                    if (obj.has("version"))
                        item.setVersion(obj.getString("version"));

                    // A mask of "0" gives "unmask" and any other value gives "mask". When the key
                    // is missing, the pend mask is left as the DeviceItem default.
                    if (obj.has("mask")) {
                        if (obj.getString("mask").equals("0")) {
                            item.setPendMask("unmask");
                        } else {
                            item.setPendMask("mask");
                        }
                    }

                    item.setPendSlave("slave");

                    item.setDevStatus(dis);
                    out.add(item);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (Throwable e) {
        }

        return out;
    }
}
