/*
 * Static helpers with no shared fields: random hex strings, SharedPreferences access, file copy,
 * zip and unzip, SHA-256 and HMAC-SHA256 hashing, UTC time handling, and the app name. Every
 * preference helper uses the single private file "EVENT_CONFIG", and each getter pairs with a
 * saver by key. Lists and AwsMessage are stored there as Gson JSON. isExpired reads the AwsMessage
 * written by saveAwsMessage and compares its expire time, in the same pattern that getUtcTimestamp
 * produces, with the current clock. zipFiles hands each file to the recursive addToZip, and
 * unzipFile passes every entry name through resolveZipEntry before writing.
 */
package com.zentalia.statisticslibrary.utils;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.statistics.model.DeviceResponse.ResponseData.AwsMessage;

public class StatisticsUtils {
   
    /**
     * Each character is one nextInt(16) value rendered by toHexString as 0-9 or a-f, then the
     * whole string is uppercased. For example, length 3 could give "0AF". A length of 0 or less
     * returns "".
     */
    public static String generateRandomHex(int length) {
        try {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < length; i++) {
                sb.append(Integer.toHexString(new Random().nextInt(16)));//0-9 a-f
            }
            return sb.toString().toUpperCase();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Empty body; calling it has no effect.
     */
    public static void noOp(){}


    /**
     * Empty body; the map is not read or changed.
     */
    public static void ignoreMap(Map<String,Object> map){

    }

    /**
     * Empty body; the map is not read or changed.
     */
    public static void ignoreMapEntry(Map<String,Object> map){

    }


  
    /**
     * apply() writes to disk asynchronously, but the new value is visible at once to
     * getConfigValue and the other getters on the same file.
     */
    public static void putConfigValue(Context context, String key, String value) {
        SharedPreferences preferences = context.getSharedPreferences("EVENT_CONFIG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

  
    /**
     * The target path is joined to child names with no separator added, so it must end in one. For
     * example, copyDirectory("/a/", "/b/") copies file /a/x to /b/x and recurses with ("/a/d/",
     * "/b/d/"). Returns false only when the source is missing or cannot be listed; the results of
     * nested copies and file copies are not checked.
     */
    public static boolean copyDirectory(String filePathAndName, String fileTargetPathAndName) {
        File file = new File(filePathAndName);
        if (!file.exists()) {
            return false;
        }
        // listFiles() returns null when the source is not a directory or cannot be read; nothing is
        // copied then.
        File[] tempList = file.listFiles();
        if (tempList == null) {
            return false;
        }
        File temp = new File(fileTargetPathAndName);
        if (!temp.exists()) {
            // mkdirs also creates any missing parent directories of the target.
            temp.mkdirs();
        }
        for (int i = 0; i < tempList.length; i++) {
            if (tempList[i].isDirectory()) {
                copyDirectory(tempList[i].getPath() + File.separator, fileTargetPathAndName + tempList[i].getName() + File.separator);
            } else {
                if (TextUtils.isEmpty(tempList[i].getName()) == true) {
                    continue;
                }
                // 跳过文件名含crash-2018、crash-2017的文件
                if (tempList[i].getName().contains("crash-2018") == true) {
                    continue;
                }
                if (tempList[i].getName().contains("crash-2017") == true) {
                    continue;
                }
                // copyFile opens the target with FileOutputStream, so an existing file of that
                // name is overwritten.
                copyFile(tempList[i].getPath(), fileTargetPathAndName + tempList[i].getName());

            }
        }
        return true;


    }

    
    /**
     * Copies in 1 KB chunks until read reports end of stream. Any exception, including a missing
     * source, returns false.
     */
    public static boolean copyFile(String sourcePath, String targetPath) {
        int byteRead = 0;
        InputStream inputStream = null;
        OutputStream outputStream = null;


        try {
            inputStream = new FileInputStream(sourcePath);
            outputStream = new FileOutputStream(targetPath);
            byte[] buffer = new byte[1024];
            while ((byteRead = inputStream.read(buffer)) > 0) {
                outputStream.write(buffer, 0, byteRead);
            }


            inputStream.close();
            outputStream.close();
            return true;
        } catch (Exception e) {
            return false;
        }

    }


    /**
     * If dest is missing, its parent directories and an empty file are created first;
     * FileOutputStream then truncates it. A file source becomes one entry named after the file.
     * For a directory source, its children go in at the archive root: for example, /logs holding
     * a.txt and d/b.txt gives entries "a.txt" and "d/b.txt".
     */
    public static boolean zipFiles(String src, String dest) {
        ZipOutputStream zos = null;
        try {
            File file = new File(dest);
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }
            File zipFile = new File(dest);
            File srcFile = new File(src);
            zos = new ZipOutputStream(new FileOutputStream(zipFile));
            if (srcFile.isFile())
                addToZip(zos, srcFile, "");
            else {
                File[] files = srcFile.listFiles();
                for (File f : files == null ? new File[0] : files)
                    addToZip(zos, f, "");
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // finish() writes the zip directory after the last entry; without it the archive could
            // not be read.
            if (null != zos) {
                try {
                    zos.flush();
                    zos.finish();
                    zos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * base is the path prefix for entry names and gains "dirname/" at each directory level. Empty
     * directories produce no entry. An IOException on one file is printed, and the remaining files
     * are still added.
     */
    private static void addToZip(ZipOutputStream zos, File f, String base) {
        byte[] buffer = new byte[4096];
        FileInputStream fip = null;

        try {
            if (!f.isDirectory()) {
                int count;
                fip = new FileInputStream(f);
                zos.putNextEntry(new ZipEntry(base + f.getName()));
                while ((count = fip.read(buffer)) != -1)
                    zos.write(buffer, 0, count);
                zos.closeEntry();
            } else {
                File[] arr = f.listFiles();
                if (arr != null)
                    for (File inner : arr) {
                        addToZip(zos, inner, base + f.getName() + "/");
                    }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (fip != null) fip.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hashes the UTF-8 bytes into a 32-byte digest, which toHex turns into 64 lowercase hex
     * characters. If the algorithm or encoding is unavailable, "" is returned.
     */
    public static String sha256(String message) {
        String digest = "";
        try {
            MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
            sha256.update(message.getBytes("UTF8"));

            digest = StatisticsUtils.toHex(sha256.digest());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return digest;
    }


    /**
     * Returns the raw 32-byte MAC rather than hex. Unlike sha256, it passes its checked exceptions
     * on to the caller.
     */
    static byte[] hmacSha256(String data, byte[] key)
            throws UnsupportedEncodingException, InvalidKeyException, NoSuchAlgorithmException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key, "HmacSHA256"));
        return mac.doFinal(data.getBytes("UTF8"));
    }

  
    /**
     * Each byte becomes exactly two lowercase characters, so the output length is twice the input
     * length. For example, {10, -1} gives "0aff".
     */
    public static String toHex(byte[] data) {
        char[] HEX_CHARS = {'0', '1', '2', '3', '4', '5', '6', '7',
                '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};
        StringBuilder sb = new StringBuilder();
        int len = data.length;
        int high = 0;
        int low = 0;
        for (int i = 0; i < len; i++) {
            // Java bytes are signed from -128 to 127. Adding 256 maps a negative byte into 128 to
            // 255: for example, -1 becomes 255, giving high 15 and low 15, which is "ff".
            int value = data[i];
            if (value < 0) {
                value = 256 + value;
            }
            high = value / 16;
            low = value % 16;
            sb.append("" + HEX_CHARS[high] + HEX_CHARS[low]);
        }
        return sb.toString();
    }


    /**
     * Entries are read in order. A directory entry drops its last character, the trailing "/", and
     * is created with mkdirs. For a file entry, in.read returns only that entry's bytes until -1
     * at the entry's end, and any existing file is overwritten. An IOException, including one from
     * resolveZipEntry, ends the whole extraction and reaches the caller.
     */
    public static void unzipFile(String zipFileName, String outputDirectory) throws IOException {

        ZipInputStream in = new ZipInputStream(new FileInputStream(zipFileName));
        ZipEntry z;
        while ((z = in.getNextEntry()) != null) {
            String name = z.getName();
            if (z.isDirectory()) {
                name = name.substring(0, name.length() - 1);
                File newFile = resolveZipEntry(outputDirectory, name);
                newFile.mkdirs();
            } else {
                Log.e("UNZIP", outputDirectory + File.separator + name);
                File file = resolveZipEntry(outputDirectory, name);
                if (!file.exists()) {
                    Log.e("UNZIP", "Create the file:" + outputDirectory + File.separator + name);
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                }
                FileOutputStream out = new FileOutputStream(file);
                byte[] buffer = new byte[1024];
                int len;
                while ((len = in.read(buffer)) != -1) {
                    out.write(buffer, 0, len);
                    out.flush();
                }
                out.close();
            }
        }
        in.close();
    }

    /**
     * Canonical paths resolve ".." and symbolic links before comparing. For example, with output
     * "/out", entry "../x" resolves to "/x", which is outside "/out/", so an IOException is
     * thrown. The separator is added to the prefix so that "/outer/x" does not pass as being
     * inside "/out".
     */
    private static File resolveZipEntry(String outputDirectory, String name) throws IOException {
        String basePath = new File(outputDirectory + File.separator).getCanonicalPath();
        File target = new File(outputDirectory + File.separator + name);
        String targetPath = target.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        if (!targetPath.equals(basePath) && !targetPath.startsWith(prefix)) {
            throw new IOException("Zip entry is outside of the target directory: " + name);
        }
        return target;
    }
   
    /**
     * Returns null when nothing has been saved (the default ""), otherwise the Gson-parsed list.
     * The TypeToken supplies List<String>, since the generic type is erased at runtime.
     */
    public static List<String> getNeedLevels(Context context) {
        String needLevelJson = context.getSharedPreferences("EVENT_CONFIG",
                Context.MODE_PRIVATE).getString("NEED_LEVEL", "");
        if (needLevelJson.isEmpty()) {
            return null;
        } else {
            Gson gson = new Gson();
            java.lang.reflect.Type type = new TypeToken<List<String>>() {
            }.getType();
            return gson.fromJson(needLevelJson, type);
        }
    }


   
    /**
     * Stores the list as a JSON array, for example ["a","b"], which getNeedLevels parses back.
     */
    public static void saveNeedLevels(Context context, List<String> levels) {
        SharedPreferences preferences = context.getSharedPreferences("EVENT_CONFIG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String needLevelJson = gson.toJson(levels);
        editor.putString("NEED_LEVEL", needLevelJson);
        editor.apply();
    }

   
    /**
     * The value written by saveDeviceUid, or "" if none has been saved.
     */
    public static String getDeviceUid(Context context) {
        return context.getSharedPreferences("EVENT_CONFIG",
                Context.MODE_PRIVATE).getString("OPTION_DEVICE_UID", "");
    }

  
    public static String getDirectLinkVersion(Context context) {
        return context.getSharedPreferences("EVENT_CONFIG",
                Context.MODE_PRIVATE).getString("DIRECTLINK_VERSION", "");
    }

   
    public static String getBleVersion(Context context) {
        return context.getSharedPreferences("EVENT_CONFIG",
                Context.MODE_PRIVATE).getString("BLE_VERSION", "");
    }

 
    /**
     * Reads any key written by putConfigValue, returning defValue when the key is absent.
     */
    public static String getConfigValue(Context context, String key, String defValue) {
        return context.getSharedPreferences("EVENT_CONFIG",
                Context.MODE_PRIVATE).getString(key, defValue);
    }

    
    public static void saveBleVersion(Context context, String version) {
        SharedPreferences preferences = context.getSharedPreferences("EVENT_CONFIG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("BLE_VERSION", version);
        editor.apply();
    }

  
    public static void saveDirectLinkVersion(Context context, String version) {
        SharedPreferences preferences = context.getSharedPreferences("EVENT_CONFIG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("DIRECTLINK_VERSION", version);
        editor.apply();
    }

   
    public static void saveDeviceUid(Context context, String uid) {
        SharedPreferences preferences = context.getSharedPreferences("EVENT_CONFIG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString("OPTION_DEVICE_UID", uid);
        editor.apply();
    }

   
    /**
     * Returns null when nothing has been saved; otherwise each call parses the stored JSON into a
     * new object.
     */
    public static AwsMessage getAwsMessage(Context context) {
        Gson gson = new Gson();
        String str = context.getSharedPreferences("EVENT_CONFIG",
                Context.MODE_PRIVATE).getString("AWS_MSG", "");
        if (str.equals("")) {
            return null;
        }
        return gson.fromJson(str, AwsMessage.class);
    }

  
    /**
     * Returns false only when the current time is strictly before the stored expire time. No
     * message, no expire time, a parse error or any other exception all give true. The expire time
     * must match the pattern, with literal T and Z, and is read as UTC. Each getAwsMessage call
     * reads and parses the preferences again.
     */
    public static boolean isExpired(Context context) {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        try {
            Date dt1 = new Date();
            if (getAwsMessage(context) == null) {
                return true;
            } else {
                if (getAwsMessage(context).getExpireTime() == null) {
                    return true;
                } else {
                    sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
                    Date dt2 = sdf.parse(getAwsMessage(context).getExpireTime());
                    Log.d("isExpiresss", "dt1:" + dt1 + "dt2:" + dt2);
                    if (dt1.getTime() < dt2.getTime()) {
                        return false;
                    }

                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * 获取UTC时间
     */
    public static String getUtcTimestamp() {
        // Uses the same pattern and UTC zone that isExpired parses, so its output can be compared
        // there.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ENGLISH);
        sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
        return sdf.format(new Date());
    }

    /**
     * 保存AwsMessage
     *
     * @param context 上下文
     */
    public static void saveAwsMessage(Context context, AwsMessage awsMessage) {
        // Overwrites any earlier AWS_MSG; isExpired and getAwsMessage read this value.
        SharedPreferences preferences = context.getSharedPreferences("EVENT_CONFIG", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        Gson gson = new Gson();
        String awsStr = gson.toJson(awsMessage);
        editor.putString("AWS_MSG", awsStr);
        editor.apply();
        Log.i("ok","存储成功");
    }

   
    /**
     * Keeps only the text after the last dot of the package name: "a.b.c" gives "c", and a name
     * with no dot is returned whole. Any exception returns a single space.
     */
    public static String getAppName(Application context) {
        String packageName = "";
        try {

            PackageManager packageManager = context.getPackageManager();
            PackageInfo packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            packageName = packInfo.applicationInfo.packageName;
            int p = packageName.lastIndexOf(".");
            if (p != -1) {
                packageName = packageName.substring(p + 1);
            }
        } catch (Exception e) {
            packageName = " ";
        }

        return packageName;
    }

}
