package com.zentalia.statisticslibrary.utils;

/**
 * Every method body is empty, so calls do nothing whatever DEBUG holds. DEBUG is a compile-time
 * constant, so code guarded by it is dropped at compile time.
 */
public class DebugLog {
    /**
     * 是否开发模式
     */
    public final static boolean DEBUG = false;

    /**
     * 调试信息，当前不输出
     * @param tag
     * @param msg
     */
    public static void logDebug(String tag,String msg){
    }

    /**
     * 警告日志，当前不输出
     * @param tag
     * @param msg
     */
    public static void logWarning(String tag,String msg){
    }

    /**
     * 错误日志，当前不输出
     * @param tag
     * @param msg
     * @param e
     */
    public static void logError(String tag,String msg,Exception e){
    }

    /**
     * 普通信息，当前不输出
     * @param tag
     * @param msg
     */
    public static void logInfo(String tag,String msg){
    }
}
