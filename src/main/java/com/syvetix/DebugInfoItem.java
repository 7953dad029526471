/*
 * Keeps one shared logging configuration: a debug flag, two flags for writing filtered system or
 * user logs, a list of log tags, and a root folder. The app and crash log folders are built from
 * that root each time they are read, so setRootLogPath must run before those paths are usable.
 */
package com.syvetix;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DebugInfoItem implements Serializable {
    /**
     * Created eagerly and reached through getInstance; the private constructor keeps other classes
     * from making more.
     */
    private static DebugInfoItem mInstance = new DebugInfoItem();
    
    public static DebugInfoItem getInstance() {
        return mInstance;
    }

    private static final String APP_LOG_DIR_NAME = "App";

    private static final String CRASH_LOG_DIR_NAME = "Crash";

    /**
     * Stays empty until setRootLogPath runs, and both folder getters return "" meanwhile.
     */
    private String rootLogPath = "";

    /**
     * Defaults: debug on, both log-writing flags off.
     */
    private boolean bDebug = true;
    private boolean bWriteSysFilterLog = false;
    private boolean bWriteUserFilterLog = false;
    private List<String> mTags = new ArrayList<>();

    private DebugInfoItem() {

    }

    /**
     * 想要系统捕捉TAG 添加进这里
     */
    public void addLogTag(String logTag) {
        // setTags can store null, so the list is recreated before adding.
        if (mTags == null) {
            mTags = new ArrayList<>();
        }
        mTags.add(logTag);
    }

    /**
     * 返回应用日志保存路径
     */
    public String getAppLogDirPath() {

        // A null or empty root yields "" rather than a bare relative "App", so callers must check
        // for an empty result.
        if (TextUtils.isEmpty(rootLogPath)) {
            return "";
        }

        // Only a missing trailing separator is added: "/sdcard/log" and "/sdcard/log/" both give
        // "/sdcard/log/App", and a root of "/" gives "/App".
        String lastChar = rootLogPath.length() == 1 ? rootLogPath : rootLogPath.substring(rootLogPath.length() - 1);
        if (lastChar.contains(File.separator)) {
            return rootLogPath + APP_LOG_DIR_NAME;
        } else {
            return rootLogPath + File.separator + APP_LOG_DIR_NAME;
        }

    }


    /**
     * 崩溃日志保存路径
     */
    public String getCrashLogDirPath() {
        if (TextUtils.isEmpty(rootLogPath)) {
            return "";
        }
        // Same joining rule as the app folder, so "/data/logs" gives "/data/logs/Crash".
        String lastChar = rootLogPath.length() == 1 ? rootLogPath : rootLogPath.substring(rootLogPath.length() - 1);
        if (lastChar.contains(File.separator)) {
            return rootLogPath + CRASH_LOG_DIR_NAME;
        } else {
            return rootLogPath + File.separator + CRASH_LOG_DIR_NAME;
        }
    }

    public List<String> getTags() {
        // Returns the live list and may be null after setTags(null).
        return mTags;
    }


    public boolean isWriteSysFilterLog() {
        return bWriteSysFilterLog;
    }


    public void setTags(List<String> mTags) {
        this.mTags = mTags;
    }

    public boolean isDebug() {
        return bDebug;
    }

    /**
     * Stored as given; the trailing separator is handled when a folder path is read.
     */
    public void setRootLogPath(String rootLogPath) {
        this.rootLogPath = rootLogPath;
    }

    public void setDebug(boolean bDebug) {
        this.bDebug = bDebug;
    }

    /**
     * 是否写系统日志
     */
    public void setWriteSysFilterLog(boolean bWriteSysFilterLog) {
        this.bWriteSysFilterLog = bWriteSysFilterLog;
    }

    public boolean isWriteUserFilterLog() {
        return bWriteUserFilterLog;
    }

    /**
     * 是否写app自己捕捉的系统日志
     */
    public void setWriteUserFilterLog(boolean bWriteUserFilterLog) {
        this.bWriteUserFilterLog = bWriteUserFilterLog;
    }
}
