package kd.hr.hbp.common.util;

import static org.junit.Assert.assertEquals;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class HRDateTimeUtilsTest {

    @Test
    public void dateDiffInYearsCountsOnlyFullYears() {
        Date now = new Date();
        assertEquals(30L, HRDateTimeUtils.dateDiff("yyyy", shift(now, -30, -1), now));
        assertEquals(29L, HRDateTimeUtils.dateDiff("yyyy", shift(now, -30, 1), now));
    }

    @Test
    public void parseDateReadsBothTextFormsItWrites() throws ParseException {
        Date date = HRDateTimeUtils.parseDate("2024-03-05 10:20:30");
        assertEquals("2024-03-05 10:20:30", HRDateTimeUtils.format(date));
        assertEquals("2100-12-31", HRDateTimeUtils.formatDate(HRDateTimeUtils.parseDate("2100-12-31")));
    }

    private static Date shift(Date date, int years, int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.YEAR, years);
        calendar.add(Calendar.DAY_OF_MONTH, days);
        return calendar.getTime();
    }
}
