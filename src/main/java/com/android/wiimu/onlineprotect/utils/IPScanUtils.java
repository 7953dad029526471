/*
 * Keeps one file per SSID under an ipscan folder in the app cache directory, and converts between
 * dotted IPv4 text and a packed int. The folder is made when the class loads, so ZentaliaManager
 * must already hold a context by then. The remove and write methods hold fileLock while
 * getIPScanFile finds the file or creates it. Ip2Int and int2Ip reverse each other, with the first
 * octet in the lowest byte, and isInRange depends on that layout.
 */
package com.android.wiimu.onlineprotect.utils;

import com.android.wiimu.app.ZentaliaManager;
import com.android.wiimu.onlineprotect.entity.IPScanEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class IPScanUtils {

    private static final String IP_SCAN_FILE_NAME = "ipscan";

    public static final String IP_SCAN_FILE_DIR = ZentaliaManager.getInstance().getContext()
            .getCacheDir().getAbsolutePath() + File.separator + IP_SCAN_FILE_NAME;

    /**
     * Reentrant because removeLYQFileBySSID and writeHistoryData hold it and then reach
     * createLYQFileByPath, which takes it again on the same thread.
     */
    private static ReentrantLock fileLock = new ReentrantLock();
    public static ConcurrentHashMap<String, IPScanEntity> ssdpScanMap = new ConcurrentHashMap<>();

    static {
        File file = new File(IP_SCAN_FILE_DIR);
        if (!file.exists() || !file.isDirectory()) {
            file.mkdirs();
        }
    }

    public static int Ip2Int(String ipAddress) {
        int result = 0;
        String[] ipAddressInArray = ipAddress.split("\\.");
        if (ipAddressInArray.length != 4) {
            return result;
        }
        byte[] ipbyte = new byte[ipAddressInArray.length];
        for (int i = 0; i < ipbyte.length; i++) {
            ipbyte[i] = (byte) Integer.parseInt(ipAddressInArray[i]);
        }
        result = byte2Int(ipbyte);
        return result;
    }

    /**
     * The masks undo sign extension: 168 is stored as -88, -88 << 8 is 0xFFFFA800, and & 0xff00
     * leaves 0xA800.
     */
    private static int byte2Int(byte[] res) {
        // 一个byte数据左移24位变成0xaa000000，再右移8位变成0x00aa0000
        return (res[0] & 0xff) | ((res[1] << 8) & 0xff00) // | 表示按位或
                | ((res[2] << 24) >>> 8) | (res[3] << 24);
    }

    public static File createLYQFileByPath(String filePath) {
        File file = null;
        fileLock.lock();
        file = new File(filePath);
        if (!file.exists()) {
            try {
                // An IOException is only printed, so the caller still gets the File even if it was
                // not created.
                file.createNewFile();
            } catch ( IOException e) {
                e.printStackTrace();
            }
        }
        fileLock.unlock();
        return file;
    }

    /**
     * A null SSID gives null; otherwise the SSID itself is the file name inside IP_SCAN_FILE_DIR.
     */
    public static File getIPScanFile(String ssid) {
        if (ssid == null) {
            return null;
        }
        String filePath = IP_SCAN_FILE_DIR + File.separator + ssid;
        File file = new File(filePath);
        if (file.exists()) {
            return file;
        } else {
            return createLYQFileByPath(filePath);

        }
    }

    /**
     * Widens without sign, so -1 becomes 4294967295.
     */
    public static long getUnsignedInt(int data) {
        return data & 0xffffffffL;
    }

    public static long getUnsignedLong(int data) {
        return data & 0xffffffff;
    }



    public static String int2Ip(int ipInt) {
        StringBuilder sb = new StringBuilder();
        byte[] ipNum = int2byte(ipInt);
        for (int i = 0; i < 4; ++i) {
            sb.append(ipNum[i] & 0xFF);
            if (i < 3)
                sb.append(".");
        }
        return sb.toString();
    }

    private static byte[] int2byte(int res) {
        byte[] targets = new byte[4];
        targets[0] = (byte) (res & 0xff);// 最低位
        targets[1] = (byte) ((res & 0xff00) >> 8);// 次低位
        targets[2] = (byte) ((res & 0xff0000) >> 16);// 次高位
        targets[3] = (byte) ((res >>> 24) & 0xff);// 最高位,无符号右移
        return targets;
    }

    public static boolean isInRange(String ipAddress, String netMask) {
        long _ipAddress= getUnsignedInt(Ip2Int(ipAddress));
        long _netMask=getUnsignedInt(Ip2Int(netMask));
        return (int) (_ipAddress & 0x00FFFFFF) == (int) (_netMask & 0x00FFFFFF);
    }

    public static void removeLYQFileBySSID(String ssid) {

        fileLock.lock();
        File file = getIPScanFile(ssid);
        if (file != null) {
            // Deleted at once. If the file did not exist yet, getIPScanFile creates it first and it
            // is deleted here too.
            file.delete();
        }
        fileLock.unlock();
    }

    public static void writeHistoryData(String data, String ssid) {

        fileLock.lock();
        File file = getIPScanFile(ssid);
        FileOutputStream fos = null;
        try {
            try {
                // Passing false overwrites earlier content. A null file or null data throws
                // NullPointerException, which the catch below prints. getBytes uses the platform
                // default charset.
                fos=new FileOutputStream(file,false);
                byte[] byt2= data.getBytes();
                fos.write( byt2 );
                fos.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }catch (AssertionError E){
                E.printStackTrace();
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        fileLock.unlock();
    }

}
