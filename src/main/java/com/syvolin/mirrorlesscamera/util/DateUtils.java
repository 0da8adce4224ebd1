/*
 * Formats and parses times with one shared SimpleDateFormat, names weekdays in Chinese or English
 * depending on AppEnvironment.isChinese, and tests whether a timestamp falls on today or
 * yesterday. The format methods set both pattern and zone on the shared formatter before each use.
 * isToday and isYesterday load the timestamp into the shared static calendar and compare it with
 * the current time through isSameDay.
 */
package com.syvolin.mirrorlesscamera.util;

import com.syvolin.mirrorlesscamera.common.AppEnvironment;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

/**
 * formatter and calendar are shared static state, and each call reconfigures their pattern and
 * zone. The methods that use formatter are synchronized.
 */
public class DateUtils {

  private static SimpleDateFormat formatter = new SimpleDateFormat();
  private static Calendar calendar = Calendar.getInstance();

  public synchronized static String formatDate(String pattern, long date) {
    try {
      formatter.applyPattern(pattern);
      // The zone must be reset here because formatDateInZone may have left another zone on the
      // shared formatter.
      formatter.setTimeZone(TimeZone.getDefault());
      return formatter.format(new Date(date));
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  public synchronized static String formatDateInZone(String pattern, long date, TimeZone tz) {
    try {
      formatter.applyPattern(pattern);
      formatter.setTimeZone(tz);
      return formatter.format(new Date(date));
    } catch (Exception e) {
      e.printStackTrace();
      return "";
    }
  }

  /**
   * No zone is set here, so parsing uses whatever zone the last format call left on the formatter.
   * An invalid pattern throws out of applyPattern, while unparsable text returns 0.
   */
  public synchronized static long parseDate(String pattern, String date) {
    formatter.applyPattern(pattern);
    try {
      return formatter.parse(date).getTime();
    } catch (ParseException e) {
      e.printStackTrace();
    }
    return 0;
  }

  /**
   * A null calendar and any unmatched day value both fall back to Monday.
   */
  public static String getWeekdayName(Calendar calendar) {
    if (calendar == null) {
      return AppEnvironment.isChinese() ? "星期一" : "Monday";
    }

    if (Calendar.MONDAY == calendar.get(Calendar.DAY_OF_WEEK)) {
      return AppEnvironment.isChinese() ? "星期一" : "Monday";
    } else if (Calendar.TUESDAY == calendar.get(Calendar.DAY_OF_WEEK)) {
      return AppEnvironment.isChinese() ? "星期二" : "Tuesday";
    } else if (Calendar.WEDNESDAY == calendar.get(Calendar.DAY_OF_WEEK)) {
      return AppEnvironment.isChinese() ? "星期三" : "Wednesday";
    } else if (Calendar.THURSDAY == calendar.get(Calendar.DAY_OF_WEEK)) {
      return AppEnvironment.isChinese() ? "星期四" : "Thursday";
    } else if (Calendar.FRIDAY == calendar.get(Calendar.DAY_OF_WEEK)) {
      return AppEnvironment.isChinese() ? "星期五" : "Friday";
    } else if (Calendar.SATURDAY == calendar.get(Calendar.DAY_OF_WEEK)) {
      return AppEnvironment.isChinese() ? "星期六" : "Saturday";
    } else if (Calendar.SUNDAY == calendar.get(Calendar.DAY_OF_WEEK)) {
      return AppEnvironment.isChinese() ? "星期日" : "Sunday";
    }
    return AppEnvironment.isChinese() ? "星期一" : "Monday";
  }

  /**
   * 获取加上时区偏移后的当前毫秒时间
   */
  public static long getUtcMillis() {
    long utcMillis;
    Calendar cal = Calendar.getInstance();
    // Adds the zone and DST offsets to the current instant. For example, in UTC+8 without DST,
    // 28,800,000 ms is added, so the result is local wall-clock time read as epoch millis.
    cal.add(Calendar.MILLISECOND, (cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET)));
    utcMillis = cal.getTimeInMillis();

    return utcMillis;
  }

  public static boolean isToday(long timestamp, TimeZone tz) {
    // clear resets the calendar's fields. A null tz keeps whatever zone an earlier call set on the
    // shared calendar, and now always uses the device default zone.
    calendar.clear();
    if (tz != null) {
      calendar.setTimeZone(tz);
    }

    calendar.setTimeInMillis(timestamp);
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(System.currentTimeMillis());

    return isSameDay(calendar, now);
  }

  public static boolean isYesterday(long timestamp, TimeZone tz) {
    calendar.clear();
    if (tz != null) {
      calendar.setTimeZone(tz);
    }

    calendar.setTimeInMillis(timestamp);
    Calendar now = Calendar.getInstance();
    now.setTimeInMillis(System.currentTimeMillis());
    // Subtracting a day of the year rolls across month and year boundaries: Jan 1 becomes Dec 31
    // of the previous year.
    now.add(Calendar.DAY_OF_YEAR, -1);

    return isSameDay(calendar, now);
  }

  /**
   * Only the date fields are compared, so 00:01 and 23:59 on the same calendar date match.
   */
  private static boolean isSameDay(Calendar c1, Calendar c2) {
    return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
        c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH) &&
        c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH);
  }
}
