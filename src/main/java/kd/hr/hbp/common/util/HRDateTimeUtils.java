/*
 * Date helpers: the current time, day arithmetic, truncation to the day, the project's text forms
 * ("yyyy-MM-dd" for dates, "yyyy-MM-dd HH:mm:ss" for date-times, both parsed back by parseDate)
 * and the number of full years between two dates. Days are counted in the JVM's time zone,
 * except getSysTimeZoneToday, which uses the system time zone.
 */
package kd.hr.hbp.common.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;

import kd.bos.service.KDDateUtils;

public class HRDateTimeUtils {

    public static final String DATE_PATTERN = "yyyy-MM-dd";

    public static final String DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss";

    private HRDateTimeUtils() {
    }

    /** The current instant. */
    public static Date getNowDateTime() {
        return new Date();
    }

    /** The current instant, with its time of day. */
    public static Date getNowDate() {
        return new Date();
    }

    /** Today at 00:00 in the system time zone. */
    public static Date getSysTimeZoneToday() {
        Calendar calendar = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        return startOfDay(calendar, new Date());
    }

    public static Date truncateDate(Date date) {
        return date == null ? null : startOfDay(Calendar.getInstance(), date);
    }

    public static Date splitYYYY_MM_DD(Date date) {
        return truncateDate(date);
    }

    public static Date addDays(int days, Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }

    public static Date addDay(Date date, long days) {
        return addDays(Math.toIntExact(days), date);
    }

    public static String format(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_TIME_PATTERN).format(date);
    }

    public static String formatDate(Date date) {
        return date == null ? null : new SimpleDateFormat(DATE_PATTERN).format(date);
    }

    /** Parses "yyyy-MM-dd" or "yyyy-MM-dd HH:mm:ss". */
    public static Date parseDate(String text) throws ParseException {
        if (text == null) {
            throw new ParseException("null", 0);
        }
        String trimmed = text.trim();
        String pattern = trimmed.length() > DATE_PATTERN.length() ? DATE_TIME_PATTERN : DATE_PATTERN;
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format.parse(trimmed);
    }

    /** The format dates are shown in to the user. */
    public static SimpleDateFormat getUserSettingFormat() {
        return new SimpleDateFormat(DATE_PATTERN);
    }

    /**
     * The difference from one date to another in whole units of the interval; "yyyy" counts full
     * elapsed years (a birthday not yet reached this year does not count). Negative when to is
     * before from.
     */
    public static long dateDiff(String interval, Date from, Date to) {
        if (!"yyyy".equals(interval)) {
            throw new IllegalArgumentException("Unsupported interval " + interval);
        }
        return ChronoUnit.YEARS.between(toLocalDateTime(from), toLocalDateTime(to));
    }

    private static LocalDateTime toLocalDateTime(Date date) {
        return LocalDateTime.ofInstant(Instant.ofEpochMilli(date.getTime()), ZoneId.systemDefault());
    }

    private static Date startOfDay(Calendar calendar, Date date) {
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
