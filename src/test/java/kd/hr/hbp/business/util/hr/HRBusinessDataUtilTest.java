/*
 * Pins down the values and scales of the year counts and the age from HRBusinessDataUtil. Dates
 * come either relative to today from yearsAgo or fixed from date. The calls that end at today
 * yield 3.00 and 3.0; the calls with an explicit end date and an adjustment yield 4.0, 3.500 and
 * 2.0.
 */
package kd.hr.hbp.business.util.hr;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class HRBusinessDataUtilTest {

    private static Date yearsAgo(int years, int extraDays) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.YEAR, -years);
        calendar.add(Calendar.DAY_OF_MONTH, -extraDays);
        return calendar.getTime();
    }

    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }

    @Test
    public void yearsAreCountedAtTheFieldScaleOrOneDecimalPlusTheAdjustment() {
        assertEquals(2, HRBusinessDataUtil.getWorkYear(yearsAgo(3, 0), null).scale());
        assertEquals(new BigDecimal("3.00"), HRBusinessDataUtil.getWorkYear(yearsAgo(3, 0), null));
        // 2021-01-01 to 2024-07-02 counts as 3.5 years; with 0.5 added the expected work year is
        // 4.0.
        assertEquals(new BigDecimal("4.0"), HRBusinessDataUtil.getWorkYear(date(2024, 7, 2), date(2021, 1, 1), new BigDecimal("0.5")));
        assertEquals(new BigDecimal("3.500"), HRBusinessDataUtil.getServiceLength(date(2024, 7, 2), date(2021, 1, 1), null));
        assertEquals(new BigDecimal("3.0"), HRBusinessDataUtil.getServiceLength(yearsAgo(3, 0), null));
        assertEquals(new BigDecimal("2.0"), HRBusinessDataUtil.getComServiceLength(date(2023, 1, 1), date(2021, 1, 1), null));
        // A null birth date gives 0 rather than an error.
        assertEquals(0, HRBusinessDataUtil.getAge(null));
        // A negative extraDays moves the date one day later, so the birthday is one day short of
        // 30 years and the age must still be 29.
        assertEquals(29, HRBusinessDataUtil.getAge(yearsAgo(30, -1)));
    }
}
