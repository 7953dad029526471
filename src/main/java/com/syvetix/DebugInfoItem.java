package com.syvetix;

import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DebugInfoItem implements Serializable {
    /**
     * Created eagerly when the class loads, so every caller shares one configuration.
     */
    private static DebugInfoItem mInstance = new DebugInfoItem();
    
    public static DebugInfoItem getmInstance() {
        return mInstance;
    }

    private static final String AppLogDirName = "App";

    private static final String CrashLogDirName = "Crash";

    private String rootLogPath = "";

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
        // setmTags can store null, so the list is recreated before adding.
        if (mTags == null) {
            mTags = new ArrayList<>();
        }
        mTags.add(logTag);
    }

    /**
     * 返回应用日志保存路径
     */
    public String getAppLogDirPath() {

        // An unset or empty root yields "" rather than a bare subfolder name.
        if (TextUtils.isEmpty(rootLogPath)) {
            return "";
        }

        // Only the last character is checked, so a root ending in a separator is not doubled:
        // "/sdcard/log/" and "/sdcard/log" both give "/sdcard/log/App".
        String temp = rootLogPath.length() == 1 ? rootLogPath : rootLogPath.substring(rootLogPath.length() - 1);
        if (temp.contains(File.separator)) {
            return rootLogPath + AppLogDirName;
        } else {
            return rootLogPath + File.separator + AppLogDirName;
        }

    }


    /**
     * 崩溃日志保存路径
     */
    public String getCrashLogDirPath() {
        // Same rule as the app log path: "/data/x" gives "/data/x/Crash".
        if (TextUtils.isEmpty(rootLogPath)) {
            return "";
        }
        String temp = rootLogPath.length() == 1 ? rootLogPath : rootLogPath.substring(rootLogPath.length() - 1);
        if (temp.contains(File.separator)) {
            return rootLogPath + CrashLogDirName;
        } else {
            return rootLogPath + File.separator + CrashLogDirName;
        }
    }

    public List<String> getmTags() {
        // Returns the live list and may be null after setmTags(null).
        return mTags;
    }


    public boolean isbWriteSysFilterLog() {
        return bWriteSysFilterLog;
    }


    public void setmTags(List<String> mTags) {
        // The caller's list itself is kept, so later changes to it change the tags here.
        this.mTags = mTags;
    }

    public boolean isbDebug() {
        return bDebug;
    }

    public void setRootLogPath(String rootLogPath) {
        this.rootLogPath = rootLogPath;
    }

    public void setbDebug(boolean bDebug) {
        this.bDebug = bDebug;
    }

    /**
     * 是否写系统日志
     */
    public void setbWriteSysFilterLog(boolean bWriteSysFilterLog) {
        this.bWriteSysFilterLog = bWriteSysFilterLog;
    }

    public boolean isbWriteUserFilterLog() {
        return bWriteUserFilterLog;
    }

    /**
     * 是否写app自己捕捉的系统日志
     */
    public void setbWriteUserFilterLog(boolean bWriteUserFilterLog) {
        this.bWriteUserFilterLog = bWriteUserFilterLog;
    }
}
