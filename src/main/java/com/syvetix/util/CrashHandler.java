/*
 * Replaces the process-wide uncaught exception handler so that crash reports are written to files.
 * init() keeps the previous default handler, installs this singleton and prunes old report files.
 * When a thread dies, handleException gathers app version details and the declared Build fields
 * into infoMap. writeCrashLog then writes those entries, plus the stack trace and its causes, to a
 * timestamped file in saveDir. Afterwards the process waits three seconds and kills itself; the
 * saved default handler runs only for a null throwable.
 */
package com.syvetix.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.SystemClock;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * UncaughtException处理类
 * 该类是一个单例模式
 *
 */
@SuppressLint("SimpleDateFormat")
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	/** 保存错误信息 */
	private Map<String, String> infoMap = new HashMap<String, String>();
	/** 用于格式化日期,作为日志文件名的一部分 */
	private SimpleDateFormat fileNameFormat = new SimpleDateFormat(
			"yyyy-MM-dd-HH-mm-ss");

	public static String crashDirName = "crash";

	/** CrashHandler实例 */
	private static CrashHandler INSTANCE = new CrashHandler();
	/**
	 * Age limit in days, passed to cleanOldLogs by init().
	 */
	private static final int KEEP_DAYS = 7;

	/** 系统默认的UncaughtException处理类 */
	private Thread.UncaughtExceptionHandler defaultHandler;
	/** 程序的Context对象 */
	private Context context;
	private Map<String, String> deviceInfo = new HashMap<String, String>();
	private String saveDir = "";

	/** 保证只有一个CrashHandler实例 */
	private CrashHandler() {
	}

	/** 获取CrashHandler实例 ,单例模式 */
	public static CrashHandler getInstance() {
		return INSTANCE;
	}

	/***
	 * @param ctx
	 * @param saveDirName
	 *            日志保存目录
	 */
	public void init(Context ctx, String saveDirName) {
		this.context = ctx;
		this.saveDir = saveDirName;
		// Must be read before the next line; otherwise the saved handler would be this object
		// itself.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);

		cleanOldLogs(KEEP_DAYS);
	}

	/**
	 * 当UncaughtException发生时会转入该函数来处理
	 */
	public void uncaughtException(Thread thread, Throwable ex) {
		// handleException returns true for any non-null throwable, so this branch can forward only
		// a null one.
		if (!handleException(ex) && defaultHandler != null) {
			// 如果用户没有处理则让系统默认的异常处理器来处理
			defaultHandler.uncaughtException(thread, ex);
		} else {
			SystemClock.sleep(3000);
			killApp();
		}
	}

	/**
	 * killProcess normally ends the process; System.exit(1) runs only if that call returns.
	 */
	private void killApp() {
		// 退出程序
		android.os.Process.killProcess(android.os.Process.myPid());
		System.exit(1);
	}

	private String writeCrashLog(Throwable ex) {

		// StringBuffer前面加上手机信息
		StringBuffer sb = new StringBuffer();
		// HashMap order is arbitrary, so these lines come out in no fixed order; the "" key prints
		// as a single "=-----..." separator line.
		for (Map.Entry<String, String> entry : infoMap.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + "=" + value + "\r\n");
		}

		// 容内加上全部异常信息
		{
			Writer writer = new StringWriter();
			PrintWriter printWriter = new PrintWriter(writer);
			ex.printStackTrace(printWriter);
			// printStackTrace already prints the cause chain, so each cause appears a second time
			// as its own trace.
			for (Throwable cause = ex.getCause(); cause != null; cause = cause
					.getCause()) {
				cause.printStackTrace(printWriter);
			}
			printWriter.close();
			sb.append(writer.toString());
		}

		// 写入到日志文件中
		String time = fileNameFormat.format(new Date());
		// Produces names like crash-yyyy-MM-dd-HH-mm-ss.log, which cleanOldLogs compares as
		// strings; two crashes in the same second share a name, and the later write replaces the
		// earlier file.
		String fileName = ("crash" + "-" + time + ".log").replace(" ", "");

		// Nothing is written unless external storage is mounted, and in that case null is
		// returned.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			try {
				String path = saveDir + File.separator;
				File dir = new File(path);
				if (!dir.exists()) {
					dir.mkdirs();
				}

				File file = new File(path + fileName);
				if (!file.exists()) {
					file.createNewFile();
				}
				FileOutputStream fos = new FileOutputStream(file);
				fos.write(sb.toString().getBytes());
				fos.close();
				return fileName;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 自定义错误处理，收集错误信息并写入日志文件
	 *
	 * @param ex
	 * @return true：如果处理了该异常信息，否则返回false.
	 */
	private boolean handleException(Throwable ex) {
		if (ex == null)
			return false;

		// 收集设备参数信息
		collectDeviceInfo(context);

		// Any exception while writing is printed and swallowed, so a failed write still returns
		// true.
		try {
			writeCrashLog(ex);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * 收集设备参数信息
	 *
	 * @param ctx
	 */
	public void collectDeviceInfo(Context ctx) {

		try {
			// Reads the context field set by init(), not the ctx argument. With no context it
			// returns before the Build fields and the package name are recorded.
			if (context == null) {
				return;
			}
			PackageManager pm = context.getPackageManager();
			if (pm == null) {
				return;
			}
			PackageInfo pi = pm.getPackageInfo(context.getPackageName(),
					PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null"
						: pi.versionName;
				String versionCode = pi.versionCode + "";
				// Both separator puts use the key "", so the map holds only one separator entry.
				infoMap.put("", "-----------------------------");
				infoMap.put("versionName", versionName);
				infoMap.put("versionCode", versionCode);
				infoMap.put("versionPack", pi.packageName);
				infoMap.put("", "-----------------------------");
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// Reflection over each declared Build field records values such as model and brand; a
		// field that cannot be read is printed and skipped.
		Field[] fields = Build.class.getDeclaredFields();

		if (fields == null) {
			return;
		}

		for (Field field : fields) {

			try {
				field.setAccessible(true);
				// Build fields are static, so the "" argument to get() is ignored; a null field
				// value is written as "null".
				infoMap.put(field.getName(), String.valueOf(field.get("")));
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
		infoMap.put("APP--PACK", context.getPackageName());
	}

	/**
	 * Always the crash folder under the external storage root; cleanOldLogs scans this fixed path,
	 * not saveDir.
	 */
	public static String getCrashDirPath() {
		StringBuilder sb = new StringBuilder();
		sb.append(Environment.getExternalStorageDirectory().getAbsolutePath())
				.append(File.separator).append("crash")
				.append(File.separator);
		return sb.toString();
	}

	public static void setCrashDirName(String str) {
		crashDirName = str;
	}

	/***
	 * 删除keepDays之前的日志
	 * 
	 * @param keepDays
	 */
	public void cleanOldLogs(final int keepDays) {
		FileUtils.deleteFiles(getCrashDirPath(),
				new FilenameFilter() {

					@Override
					public boolean accept(File dir, String str) {
						// Example, with keepDays 7 and D as the date seven days ago: the cutoff is
						// "crash-D". A file from before D sorts below it, so compareTo is positive
						// and the filter accepts it. A file from D itself, "crash-D-HH-mm-ss", has
						// the cutoff as a prefix, compares negative and is rejected, as are newer
						// files.
						String date = FileUtils.getFileNameWithoutExtension(str);
						StringBuilder sb = new StringBuilder();
						sb.append("crash").append("-")
								.append(DateUtils.getDateAfterDays((keepDays>=0)?keepDays*-1:keepDays));

						if (sb.toString().compareTo(date) >= 0) {
							return true;
						}
						return false;
					}
				});
	}

}
