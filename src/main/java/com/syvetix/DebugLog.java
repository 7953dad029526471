/*
 * Sends log calls to the platform console and, for chosen tags, to a file. init() stores the
 * config once; if an app log directory is given, it also creates the file writer and installs the
 * crash handler. Until init() has run, and while isDebug() is false, every level method returns at
 * once. A call with a listed tag is handed to a single-thread executor, which formats the line,
 * queues it and writes the batch once five lines are queued; scheduleFlush(), also run by
 * stopLogService, writes a shorter batch. The buffer and the date format are used only on that
 * executor thread.
 */
package com.syvetix;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.syvetix.util.CrashHandler;
import com.syvetix.file.LogFileWriter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Static logging facade: every call is a no-op until init() stores a config, and console output
 * needs isDebug() true.
 */
public class DebugLog {

	/**
	 * Set only by init() when the app log directory is non-empty; while it is null, writeAsync
	 * drops file lines before they are queued.
	 */
	private static LogFileWriter logFileWriter;
	/**
	 * SimpleDateFormat is not thread-safe; it is used only from formatLine, which runs on the
	 * executor thread.
	 */
	private static SimpleDateFormat TIME_FORMAT = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss.SSS");
	private static final char VERBOSE_LEVEL = 'v';
	private static final char DEBUG_LEVEL = 'd';
	private static final char INFO_LEVEL = 'i';
	private static final char WARN_LEVEL = 'w';
	private static final char ERROR_LEVEL = 'e';

	private static DebugInfoItem config = null;

	/**
	 * One thread, so queued lines keep their call order and the buffer needs no locking.
	 */
	private static ExecutorService logExecutor = Executors.newSingleThreadExecutor();

	private static final int MAX_BUFFER_SIZE = 5;
	/**
	 * Capacity is five, and enqueue flushes as soon as the size reaches five, so add() never meets
	 * a full queue and never throws.
	 */
	private static Queue<String> logBuffer = new ArrayBlockingQueue<>(MAX_BUFFER_SIZE);

	/***
	 * 初始化Debug类
	 *
	 * @param context
	 * @param item
	 */
	public static void init(final Context context, final DebugInfoItem item) {
		//DebugInfoItem 为空或配置已经初始化，直接返回
		if (item == null || config != null) {
			return;
		}
		// The config is kept even if the directory check below returns, so console logging still
		// works without a file writer and any later init() is ignored.
		config = item;

		//初始化日志存储路径
		if (TextUtils.isEmpty(config.getAppLogDirPath())) {
			return;
		}
		logFileWriter = new LogFileWriter(config.getAppLogDirPath());

		//初始化crash日志
		CrashHandler.getInstance().init(context, config.getCrashLogDirPath());
	}

	public static DebugInfoItem getConfig() {
		return config;
	}

	public static void verbose(String tag, String msg) {
		if (config == null) {
			return;
		}

		//如果配置不允许记录日志，直接返回
		if (!config.isDebug()) {
			return;
		}
		Log.v(tag, msg);

		//配置允许记录filter log
		if(config.isWriteUserFilterLog()){
			// File output also depends on the tag list, which logFiltered checks; the other level
			// methods follow the same path.
			logFiltered(VERBOSE_LEVEL,tag, msg);
		}
	}

	public static void debug(String tag, String msg) {
		if (config == null) {
			return;
		}

		//如果配置不允许记录日志，直接返回
		if (!config.isDebug()) {
			return;
		}
		Log.d(tag, msg);

		//配置允许记录filter log
		if(config.isWriteUserFilterLog()){
			logFiltered(DEBUG_LEVEL,tag, msg);
		}
	}

	public static void info(String tag, String msg) {
		if (config == null) {
			return;
		}

		//如果配置不允许记录日志，直接返回
		if (!config.isDebug()) {
			return;
		}
		Log.i(tag, msg);

		//配置允许记录filter log
		if(config.isWriteUserFilterLog()){
			logFiltered(INFO_LEVEL,tag, msg);
		}
	}

	public static void warn(String tag, String msg) {
		if (config == null) {
			return;
		}

		//如果配置不允许记录日志，直接返回
		if (!config.isDebug()) {
			return;
		}
		Log.w(tag, msg);

		//配置允许记录filter log
		if(config.isWriteUserFilterLog()){
			logFiltered(WARN_LEVEL,tag, msg);
		}
	}

	public static void error(String tag, String msg) {
		if (config == null) {
			return;
		}

		//如果配置不允许记录日志，直接返回
		if (!config.isDebug()) {
			return;
		}
		Log.e(tag, msg);

		//配置允许记录filter log
		if(config.isWriteUserFilterLog()){
			logFiltered(ERROR_LEVEL,tag, msg);
		}
	}


	/***
	 * 检查TAG是否已经添加，如果已经添加，将*log以文件形式存储
	 *
	 * @param level
	 * @param tag
	 * @param msg
	 */
	private static void logFiltered(final char level, final String tag, final String msg) {
		if (config == null) {
			return;
		}

		if (!matchesTag(tag)) {
			return;
		}

		writeAsync(level, tag, msg);
	}

	/**
	 * Does nothing unless a context is given, init() has run and isDebug() is true.
	 */
	public static void startLogService(final Context context) {
		if(context == null){
			return;
		}
		
		if(config == null){
			return;
		}
		
		if(!config.isDebug()){
			return;
		}
		
		Intent intent = new Intent(context, LogCatService.class);
		context.startService(intent);

	}

	public static void stopLogService(final Context context) {
		if(context == null){
			return;
		}
		
		if(config == null){
			return;
		}
		
		if(!config.isDebug()){
			return;
		}
		
		Intent intent = new Intent(context, LogCatService.class);
		context.stopService(intent);

		if (config.isWriteUserFilterLog()) {
			// Fewer than five buffered lines would otherwise stay in memory; this writes them out.
			scheduleFlush();
		}
	}
	
	/**
	 * Runs on the same executor as enqueue, so it flushes only after every line already submitted.
	 */
	public static void scheduleFlush() {
		logExecutor.execute(new Runnable() {

			@Override
			public void run() {
				if (config.isWriteUserFilterLog()) {
					flushBuffer();
				}
			}
		});
	}

	private static String formatLine(final char level, final String tag, final String msg) {
		// Example: level 'd', tag "Net" and msg "ok" give "[yyyy-MM-dd HH:mm:ss.SSS] d/Net: ok"
		// with the current time and a trailing newline.
		return "[" + TIME_FORMAT.format(new Date()) + "] " + level + "/" + tag + ": " + msg + '\n';
	}

	private static void writeAsync(final char level, final String tag, final String msg) {
		if (logFileWriter == null) {
			return;
		}
		if (logExecutor == null) {
			return;
		}
		logExecutor.execute(new Runnable() {

			@Override
			public void run() {
				enqueue(level, tag, msg);
			}
		});
	}

	private static void enqueue(char level, String tag, String msg) {
		logBuffer.add(formatLine(level, tag, msg));
		if (logBuffer.size() >= MAX_BUFFER_SIZE) {
			flushBuffer();
		}
	}

	private static void flushBuffer() {
		// 未配置日志目录时没有写入对象
		if (logFileWriter == null) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		// Joins the queued lines in order so that one write call covers the whole batch; the queue
		// is cleared afterwards.
		for (String log : logBuffer) {
			sb.append(log);
		}
		logFileWriter.write(sb.toString());
		logBuffer.clear();
	}

	private static boolean matchesTag(String tag) {
		if (config == null) {
			return false;
		}

		if (tag == null || tag.length() == 0) {
			return false;
		}

		List<String> tagList = config.getTags();
		if (tagList == null || tagList.size() == 0) {
			return false;
		}

		int tagCount = tagList.size();
		for (int i = 0; i < tagCount; i++) {
			String matchTag = tagList.get(i);
			// Exact, case-sensitive match. A null or empty tag, or an empty tag list, was rejected
			// above, so unlisted tags never reach the file.
			if (matchTag.equals(tag)) {
				return true;
			}
		}

		return false;
	}

}
