/*
 * Counts the calendar days from today until the next time the given date's month and day come round,
 * both taken as dates in the system time zone. A date that already passed this year is moved to next
 * year; today's month and day give 0.
 */
package kd.hr.hbp.business.function.impl;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.service.KDDateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;

/**
 * 日期比较
 */
public class DateCompareImpl {

    // 获取当前日期距离给定日期下一次同月同日的天数
    public static Integer getDateNormalDayCount(Date birthday) {
        // 获取系统时区
        TimeZone sysTimeZone = KDDateUtils.getSysTimeZone();

        Date nowDate = HRDateTimeUtils.getNowDate();
        // 获取当前日期的Calendar对象，并设置毫秒为0
        Calendar nowCal = Calendar.getInstance(sysTimeZone);
        nowCal.setTime(nowDate);
        nowCal.set(nowCal.get(Calendar.YEAR), nowCal.get(Calendar.MONTH), nowCal.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        nowCal.set(Calendar.MILLISECOND, 0);

        // 获取birthday的Calendar对象，并设置年份为当前年份，并设置毫秒为0
        Calendar thisYearBirthday = Calendar.getInstance(sysTimeZone);
        thisYearBirthday.setTime(birthday);
        thisYearBirthday.set(Calendar.MILLISECOND, 0);
        // Both are taken at 00:00, so a birthday today is not before now. A 29 February date rolls
        // over to 1 March in a non-leap year, because Calendar is lenient.
        thisYearBirthday.set(nowCal.get(Calendar.YEAR), thisYearBirthday.get(Calendar.MONTH),
            thisYearBirthday.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

        // 如果当前日期已经过了生日日期，则将生日日期设置为下一年的同一天
        if (thisYearBirthday.before(nowCal)) {
            thisYearBirthday.add(Calendar.YEAR, 1);
        }

        // 计算距离下一个生日日期的天数
        // 获取两个日期之间的毫秒差
        long diffInMillis = thisYearBirthday.getTimeInMillis() - nowCal.getTimeInMillis();
        // 将毫秒差转换为天数: midnight to midnight, so rounding keeps a day shortened by daylight saving
        return (int) Math.round(diffInMillis / 86400000.0);
    }

}
