/*
 * Counts the whole days from now until the next time the given date's month and day come round,
 * measured from its time of day in the system time zone. A date that already passed this year is
 * moved to next year, and any partial day is dropped.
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
        nowCal.set(Calendar.MILLISECOND, 0);

        // 获取birthday的Calendar对象，并设置年份为当前年份，并设置毫秒为0
        Calendar thisYearBirthday = Calendar.getInstance(sysTimeZone);
        thisYearBirthday.setTime(birthday);
        thisYearBirthday.set(Calendar.MILLISECOND, 0);
        // The clock time of the birthday is kept. Say it is 10:00 now and the birthday's time is
        // 09:00. If the birthday is today, it is already before now, so it moves to next year. If
        // it is tomorrow, the gap is 23 hours, which truncates to 0. A 29 February date rolls over
        // to 1 March in a non-leap year, because Calendar is lenient.
        thisYearBirthday.set(Calendar.YEAR, nowCal.get(Calendar.YEAR));

        // 如果当前日期已经过了生日日期，则将生日日期设置为下一年的同一天
        if (thisYearBirthday.before(nowCal)) {
            thisYearBirthday.add(Calendar.YEAR, 1);
        }

        // 计算距离下一个生日日期的天数
        // 获取两个日期之间的毫秒差
        long diffInMillis = thisYearBirthday.getTimeInMillis() - nowCal.getTimeInMillis();
        // 将毫秒差转换为天数
        return (int) (diffInMillis / 86400000L);
    }

}
