/*
 * Works out the days left until retirement from a birth date and a gender. First it picks a base
 * retirement age. For birth years at or after a threshold, it then adds a capped number of delay
 * months, at one month for every 4 birth months (or every 2) counted from that threshold. It then
 * builds the retirement date in the system time zone and subtracts the current instant.
 */
package kd.hr.hbp.business.function.impl;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.KDDateUtils;

/**
 * 人员
 */
public class PersonFunctionImpl {

    /**
     * 计算剩余退休日期
     *
     * @param birthDate  出生日期
     * @param gender     性别
     * @param isOfficial 女性是否按55岁基准退休年龄计算
     * @return 剩余天数
     */
    public static Integer getRemainingDaysOfRetirement(Date birthDate, Object gender, Boolean isOfficial) {

        // 获取系统时区
        TimeZone sysTimeZone = KDDateUtils.getSysTimeZone();

        // 创建出生日期的日历实例
        Calendar birth = Calendar.getInstance(sysTimeZone);
        birth.setTime(birthDate);

        // 创建当前日期的日历实例
        Calendar now = Calendar.getInstance(sysTimeZone);

        // 默认退休年龄和延迟退休年龄
        int baseRetirementAge;
        int delayMonth = 0;


        // 出生年份
        int birthYear = birth.get(Calendar.YEAR);
        // 出生月份
        int birthMonth = birth.get(Calendar.MONTH); // 0-11，所以一月是0

        String convertGender;
        // A DynamicObject gender matches by its primary key turned into a string, and a String
        // matches as it is. Any other type, including null, throws IllegalArgumentException. So
        // does a string that fits neither branch.
        if (gender instanceof DynamicObject) {
            convertGender = String.valueOf(((DynamicObject) gender).getPkValue());
        } else if (gender instanceof String) {
            convertGender = String.valueOf(gender);
        } else {
            throw new IllegalArgumentException("Invalid gender value");
        }

        // 起点年份，用于计算延迟退休的月份
        // 性别为男
        if (ResManager.loadKDString("男", "PersonFunctionImpl_0", "hrmp-hbp-business", new Object[0]).equals(convertGender)   || "1010_S".equals(convertGender) || "1010".equals(convertGender)) {
            baseRetirementAge = 60; // 男性退休年龄
            int startYear = 1965;
            if (birthYear >= startYear) {
                // 计算延迟退休的月份
                int monthsPerDelayMonth = 4; // 每4个月延迟1个月
                int diffYear = birthYear - startYear;
                // The count of birth months since the threshold includes the birth month itself.
                // For a birth year one past the threshold and month index 4, this gives 12+4+1=17,
                // and ceil(17/4) makes delayMonth 5. The 36-month cap is reached once diffMonth
                // exceeds 140.
                int diffMonth = diffYear * 12 + birthMonth + 1; // 多加1表示从下个月开始计算
                delayMonth = (int) Math.ceil((double) diffMonth / monthsPerDelayMonth); // 向上取整
            }
            // 延迟退休的月份不能超过36个月
            delayMonth = Math.min(delayMonth, 36);
        }
        // 性别为女
        else if (ResManager.loadKDString("女", "PersonFunctionImpl_1", "hrmp-hbp-business", new Object[0]).equals(convertGender)  || "1020_S".equals(convertGender) || "1020".equals(convertGender)) {
            // 基准退休年龄55岁
            if (isOfficial != null && isOfficial) {
                // A null isOfficial counts as false, which gives the branch with base age 50
                // below.
                baseRetirementAge = 55;
                int startYear = 1970;
                if (birthYear >= startYear) {
                    // 计算延迟退休的月份
                    int monthsPerDelayMonth = 4; // 每4个月延迟1个月
                    int diffYear = birthYear - startYear;
                    int diffMonth = diffYear * 12 + birthMonth + 1; // 多加1表示从下个月开始计算
                    delayMonth = (int) Math.ceil((double) diffMonth / monthsPerDelayMonth); // 向上取整
                }
                // 延迟退休的月份不能超过36个月
                delayMonth = Math.min(delayMonth, 36);
            }
            // 基准退休年龄50岁
            else {
                baseRetirementAge = 50;
                int startYear = 1975;
                if (birthYear >= startYear) {
                    // 计算延迟退休的月份
                    int monthsPerDelayMonth = 2; // 每2个月延迟1个月
                    int diffYear = birthYear - startYear;
                    int diffMonth = diffYear * 12 + birthMonth + 1; // 多加1表示从下个月开始计算
                    // Here one delay month is added for every 2 birth months. For example, 3
                    // months past the threshold gives ceil(3/2)=2, and the 60-month cap is reached
                    // at diffMonth 119.
                    delayMonth = (int) Math.ceil((double) diffMonth / monthsPerDelayMonth); // 向上取整
                }
                // 延迟退休的月份不能超过60个月
                delayMonth = Math.min(delayMonth, 60);
            }
        } else {
            throw new IllegalArgumentException("Invalid gender value");
        }

        // 增加退休年限
        int retirementYear = birth.get(Calendar.YEAR) + baseRetirementAge + delayMonth / 12;

        // 创建退休日期的日历实例
        Calendar retirement = Calendar.getInstance(sysTimeZone);
        retirement.set(Calendar.YEAR, retirementYear);
        // The month can go past 11 (birth month 10 plus 6 gives 16). Lenient Calendar carries the
        // extra into the next year, and a day-of-month that is too large for the month rolls
        // forward in the same way.
        retirement.set(Calendar.MONTH, birth.get(Calendar.MONTH) + delayMonth % 12);
        retirement.set(Calendar.DAY_OF_MONTH, birth.get(Calendar.DAY_OF_MONTH));

        // 计算剩余天数
        long millisUntilRetirement = retirement.getTimeInMillis() - now.getTimeInMillis();
        // Both calendars were built from the current time, so the time of day mostly cancels out.
        // The result is negative once the retirement date has passed, and a partial day is
        // truncated.
        return (int) (millisUntilRetirement / 86400000L); // 1天的毫秒数
    }

}
