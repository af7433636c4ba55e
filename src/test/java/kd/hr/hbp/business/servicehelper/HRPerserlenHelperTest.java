package kd.hr.hbp.business.servicehelper;

import static org.junit.Assert.assertEquals;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class HRPerserlenHelperTest {

    @Test
    public void yearsAreFullYearsPlusTheShareOfTheCurrentYear() {
        assertEquals(new BigDecimal("3.5"), HRPerserlenHelper.calcYearsDiffNew(date(2023, 7, 2), date(2020, 1, 1), 1));
        assertEquals(new BigDecimal("3.50"), HRPerserlenHelper.calcYearsDiffNew(date(2023, 7, 2), date(2020, 1, 1), 2));
        assertEquals(new BigDecimal("2.00"), HRPerserlenHelper.calcYearsDiffNew(date(2022, 1, 1), date(2020, 1, 1), 2));
    }

    @Test
    public void missingStartOrEndBeforeStartGivesZero() {
        assertEquals(0, BigDecimal.ZERO.compareTo(HRPerserlenHelper.calcYearsDiffNew(date(2023, 7, 2), null, 1)));
        assertEquals(0, BigDecimal.ZERO.compareTo(HRPerserlenHelper.calcYearsDiffNew(date(2019, 1, 1), date(2020, 1, 1), 1)));
    }

    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }
}
