/*
 * Formats, parses and shifts calendar dates in the default time zone, mostly as yyyy-MM-dd and
 * yyyy-MM-dd HH:mm:ss strings. The shared patterns are held in per-thread SimpleDateFormat
 * instances. Formatting goes through formatWith and the parse methods go through parseWith; both
 * use the date-time format when given none. toDate and buildDateTime start from the current
 * moment, so the fields they do not set keep current values.
 */
package com.syvetix.util;

import android.annotation.SuppressLint;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public final class DateUtils {

	public static final String DATETIME_PATTERN = "yyyy-MM-dd HH:mm:ss";
	public static final String DATE_PATTERN = "yyyy-MM-dd";
	public static final String TIME_PATTERN = "HH:mm:ss";

	/**
	 * SimpleDateFormat is not thread-safe, so each thread lazily gets its own instance on its
	 * first get().
	 */
	public static final ThreadLocal<SimpleDateFormat> DATETIME_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat(DATETIME_PATTERN);
		}
	};

	public static final ThreadLocal<SimpleDateFormat> DATE_FORMAT = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat(DATE_PATTERN);
		}
	};

	public static final ThreadLocal<SimpleDateFormat> TIME_FORMAT_LOCAL = new ThreadLocal<SimpleDateFormat>() {
		@Override
		protected SimpleDateFormat initialValue() {
			return new SimpleDateFormat(TIME_PATTERN);
		}
	};

	private DateUtils() {
		// Blocks instantiation, including through reflection.
		throw new RuntimeException("￣ 3￣");
	}

	public static String formatDate(long time) {
		return formatDate(new Date(time));
	}

	public static String formatDate(Date date) {
		return formatWith(date, DATE_FORMAT.get());
	}

	/**
	 * Builds a fresh format on each call; an invalid pattern throws IllegalArgumentException from
	 * the constructor.
	 */
	public static String formatDate(Date date, String pattern) {
		return formatWith(date, new SimpleDateFormat(pattern));
	}

	public static String formatDateTime(long time) {
		return formatDateTime(new Date(time));
	}

	public static String formatDateTime(Date date) {
		return formatWith(date, DATETIME_FORMAT.get());
	}

	public static String formatTime(Date date) {
		return formatWith(date, TIME_FORMAT_LOCAL.get());
	}

	public static int getCurrentMonth() {
		Calendar c = Calendar.getInstance();
		// Calendar.MONTH is zero-based, so adding 1 gives 1 to 12; toYmdArray keeps the zero-based
		// value.
		return c.get(Calendar.MONTH) + 1;
	}

	public static int getCurrentYear() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.YEAR);
	}

	public static int getDayOfMonth() {
		Calendar c = Calendar.getInstance();
		return c.get(Calendar.DAY_OF_MONTH);
	}

	public static String getCurrentDate() {
		return formatDate(Calendar.getInstance().getTime());
	}

	public static String getYesterdayDate() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -1);

		return formatDate(c.getTime());
	}

	public static String getDayBeforeYesterday() {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, -2);
		return formatDate(c.getTime());
	}
	
	/**
	 * 获取距离当前天days天后的日期
	 * @param days
	 * 		正数为之后N天，负数为之前N天
	 * @return
	 * 		指定日期
	 */
	public static String getDateAfterDays(int days){
		Calendar c = Calendar.getInstance();
		// Calendar.add carries across month and year ends; for example, -7 gives the date seven
		// days back, as cleanOldLogs uses it.
		c.add(Calendar.DATE, days);
		return formatDate(c.getTime());
	}

	public static Date parseDate(String dateString) {
		return parseWith(dateString, DATE_FORMAT.get());
	}

	private static Date parseWith(String dateString, SimpleDateFormat sdf) {
		// Returns null when parsing fails instead of throwing, so callers get null for bad input.
		Date date = null;
		try {
			if (sdf == null) {
				sdf = DATETIME_FORMAT.get();
			}
			date = sdf.parse(dateString);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return date;
	}

	public static Date parseDate(String dateString, String pattern) {
		SimpleDateFormat sdf = new SimpleDateFormat(pattern);
		return parseWith(dateString, sdf);
	}

	public static Date parseDateTime(String dateString) {
		return parseWith(dateString, DATETIME_FORMAT.get());
	}

	public static String reformatDate(String oldDatePattern, String newDatePattern) {
		SimpleDateFormat newSdf = new SimpleDateFormat(newDatePattern);
		// oldDatePattern is read as a date string, not as a pattern: java.sql.Date.valueOf takes
		// yyyy-[m]m-[d]d and throws IllegalArgumentException for anything else.
		return formatWith(java.sql.Date.valueOf(oldDatePattern), newSdf);

	}

	public static String formatWith(Date date, SimpleDateFormat sdf) {
		if (sdf == null) {
			sdf = DATETIME_FORMAT.get();
		}
		// A null date yields an empty string rather than an exception.
		if (date == null) {
			return "";
		} else {
			return sdf.format(date);
		}
	}

	public static int[] toYmdArray(Date date) {
		int ymd[] = new int[3];
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		ymd[0] = calendar.get(Calendar.YEAR);
		// Month stays zero-based here, unlike the 1-based month that toDate takes.
		ymd[1] = calendar.get(Calendar.MONTH);
		ymd[2] = calendar.get(Calendar.DAY_OF_MONTH);
		return ymd;
	}

	public static int[] toYmdArray(String dateString) {
		return toYmdArray(parseDate(dateString));
	}

	public static Date toDate(int year, int month, int day) {
		Calendar c = Calendar.getInstance();
		// month is 1-based here. Only the date fields are set, so hour, minute, second and
		// milliseconds keep the current time.
		c.set(year, month - 1, day);
		return c.getTime();
	}

	public static String formatYmd(int year, int month, int day) {
		return formatDate(toDate(year, month, day));
	}

	public static boolean isNotAfter(String sDt1, String sDt2) {
		// Compares compact yyyyMMdd strings by their parsed instants. Equal dates return true, and
		// unparsable input prints the error and returns false.
		java.text.DateFormat dateFormat = new java.text.SimpleDateFormat("yyyyMMdd");
		try {
			java.util.Date date2 = dateFormat.parse(sDt2);
			long time1 = dateFormat.parse(sDt1).getTime();
			long time2 = date2.getTime();
			if (time1 <= time2) {
				return true;
			} else {
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	public static long daysBetween(String dt1, String dt2) {
		java.sql.Date sqlDate = java.sql.Date.valueOf(dt2);
		long fromTime = java.sql.Date.valueOf(dt1).getTime();
		long toTime = sqlDate.getTime();
		// Rounded, so a daylight saving change between the dates does not lose a day.
		return Math.round((toTime - fromTime) / (1000d * 60 * 60 * 24));
	}

	public static Date addDays(Date date, int days) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.add(Calendar.DATE, days);
		return c.getTime();
	}

	public static String shiftDate(String dateString, int days) {
		return formatDate(addDays(parseDate(dateString), days));
	}

	public static Date addTime(Date date, int hour, int min, int second) {
		Calendar c = Calendar.getInstance();
		// A null date starts from now. Negative amounts subtract, and overflow carries into larger
		// fields, so 90 minutes adds 1 hour 30 minutes.
		if (date != null) {
			c.setTime(date);
		}
		
		c.add(Calendar.HOUR_OF_DAY, hour);
		c.add(Calendar.MINUTE, min);
		c.add(Calendar.SECOND, second);
		return c.getTime();
	}

	/***
	 * 构建Date 对象
	 * @param yyyy
	 * @param MM
	 * @param dd
	 * @param hh
	 * @param mm
	 * @param ss
	 * @return
	 */
	public static Date buildDateTime(int yyyy, int MM, int dd, int hh, int mm, int ss) {
		Calendar c = Calendar.getInstance();
		// MM is passed to Calendar unchanged, so it is zero-based (0 is January); milliseconds
		// keep the current value.
		c.set(yyyy, MM, dd, hh, mm, ss);
		return c.getTime();
	}
}
