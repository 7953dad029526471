/*
 * Holds shared constants for the statistics code: the storage root, preference key names, endpoint
 * URLs, log level labels and the platform string. Some of them feed stored data and signed
 * requests: LOCAL_CONFIG_KEY names the preferences file ConfigStore uses, and PLATFORM is part of
 * every signature made by RequestAuthInterceptor.
 */
package com.zentalia.statistics.utils;

import android.os.Environment;

public class StatisticConstants {

    /**********************************************************************************
     *                                 存储路径常量
     **********************************************************************************/
    public static final String STORAGE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();

    /**********************************************************************************
     *                                 键名常量
     **********************************************************************************/
    public static final String CONFIRMATION_ID_KEY = "confirmationID";
    public static final String DOWNLOAD_URL_KEY = "downloadUrl";

    /**********************************************************************************
     *                                 上传日志文件常量
     **********************************************************************************/
    public static final String LOG_UPLOAD_URL = "https://api.stats.example/datav2/log/upload";
    public static final String FILE_PATH_KEY = "FILE_PATH";
    public static final String EMAIL_MSG_KEY = "EMAIL_MSG";

    /**********************************************************************************
     *                                 打印log相关常量
     **********************************************************************************/
    public static final String LEVEL_INFO = "INFO";
    public static final String LEVEL_DEBUG = "DEBUG";
    public static final String LEVEL_WARNING= "WARNING";
    public static final String LEVEL_ERROR = "ERROR";
    /**
     * Tag that StatisticModel passes to StatisticLogger, with its own class TAG prefixed to each
     * message.
     */
    public static final String STATISTICS_TAG = "STATISTICS_TAG";

    /**********************************************************************************
     *                                 app——config相关常量
     **********************************************************************************/
    public static final String APP_CONFIG_URL = "https://cloudtest.stats.example/config/appConfig";

    /**********************************************************************************
     *                                 本地配置键常量
     **********************************************************************************/
    public static final String UUID_KEY = "UUID_KEY";
    public static final String AWS_MSG_KEY = "AWS_MSG";
    public static final String NEED_LEVEL_KEY = "NEED_LEVEL";
    public static final String SDK_VERSION_KEY = "SDK_VERSION";

    public static final String OPTION_DEVICE_UID_KEY = "OPTION_DEVICE_UID";
    public static final String EVENT_CONFIG_KEY = "EVENT_CONFIG";
    /**
     * Name of the private preferences file that ConfigStore reads and writes; changing it leaves
     * earlier saved lists unreachable.
     */
    public static final String LOCAL_CONFIG_KEY = "LOCAL_CONFIG";
    /**
     * Device registration endpoint that StatisticModel.initDevice posts to.
     */
    public static final String DEVICE_INFO_URL = "https://api.stats.example/datav2/app/device/info";
    /**
     * Sent as the origin in signed requests and used in key derivation and the credential scope,
     * so changing it changes every signature.
     */
    public static final String PLATFORM = "android";
    public static final int LEVEL_ONE = 1;
    public static final int LEVEL_TWO = 2;

}
