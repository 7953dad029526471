/*
 * Routes library log lines to a host-supplied callback, or to Android's Log.i when none is set.
 */
package com.zentalia.statisticslibrary.utils;

import android.util.Log;

public class StatisticsLog {
    private static final String TAG = "StatisticsLogs";
    public interface StatisticsLogCallBack{
        void log(String  className,String content);
    }
    /**
     * Static, so one callback serves the whole process; setting it to null restores Log.i output.
     */
    private static StatisticsLogCallBack callBack;
    public static void setCallBack(StatisticsLogCallBack callBack){
        StatisticsLog.callBack = callBack;
    }
    public static void logInfo(String log){
        if(callBack != null){
            callBack.log(TAG,log);
        }else {
            Log.i(TAG,log);
        }
    }
}
