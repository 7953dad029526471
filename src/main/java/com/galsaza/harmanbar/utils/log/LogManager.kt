package com.galsaza.harmanbar.utils.log

import com.galsaza.harmanbar.utils.AppUtil
import com.galsaza.harmanbar.utils.log.support.LogPaths
import com.syvetix.DebugInfoItem
import com.syvetix.DebugLog

/**
 * The app's log: each line goes to logcat and, through DebugLog, into the log files under LogPaths.LOG_ROOT_DIR.
 */
object LogManager {
    /**
     * lazy: DebugLog is set up once, on the first log call, which must come after AppUtil.init.
     */
    private val config: DebugInfoItem by lazy {
        DebugInfoItem.getInstance().apply {
            setRootLogPath(LogPaths.LOG_ROOT_DIR)
            setWriteUserFilterLog(true)
            DebugLog.init(AppUtil.getContext(), this)
        }
    }

    /** DebugLog writes only the tags it was given, so each tag is added on first use. */
    @Synchronized
    private fun tag(tag: String): String {
        // Synchronized so two threads can't both add a tag they both found missing.
        if (!config.getTags().contains(tag)) config.addLogTag(tag)
        return tag
    }

    @JvmStatic
    fun logVerbose(tag: String, msg: String) = DebugLog.verbose(tag(tag), msg)

    @JvmStatic
    fun logDebug(tag: String, msg: String) = DebugLog.debug(tag(tag), msg)

    @JvmStatic
    fun logInfo(tag: String, msg: String) = DebugLog.info(tag(tag), msg)

    @JvmStatic
    fun logWarning(tag: String, msg: String) = DebugLog.warn(tag(tag), msg)

    /** Writes the buffered lines to the file. */
    @JvmStatic
    fun flushLogs() {
        // Touching config sets DebugLog up even when a flush comes before any log line.
        config
        DebugLog.scheduleFlush()
    }
}
