/*
 * Person service-length arithmetic: the years from a start date to an end date as a decimal,
 * counting full years plus the remaining days as a share of the year that follows the last
 * anniversary, rounded half-up to the scale. A missing date, or an end before the start, gives 0.
 */
package kd.hr.hbp.business.servicehelper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;

public class HRPerserlenHelper {

    private HRPerserlenHelper() {
    }

    public static BigDecimal calcYearsDiffNew(Date endDate, Date startDate, Integer scale) {
        int decimals = scale == null ? 0 : scale;
        if (endDate == null || startDate == null) {
            return BigDecimal.ZERO.setScale(decimals);
        }
        LocalDate start = toLocalDate(startDate);
        LocalDate end = toLocalDate(endDate);
        if (end.isBefore(start)) {
            return BigDecimal.ZERO.setScale(decimals);
        }
        long years = ChronoUnit.YEARS.between(start, end);
        LocalDate anniversary = start.plusYears(years);
        long restDays = ChronoUnit.DAYS.between(anniversary, end);
        long yearDays = ChronoUnit.DAYS.between(anniversary, start.plusYears(years + 1));
        return BigDecimal.valueOf(years).add(
            BigDecimal.valueOf(restDays).divide(BigDecimal.valueOf(yearDays), 10, RoundingMode.HALF_UP))
            .setScale(decimals, RoundingMode.HALF_UP);
    }

    private static LocalDate toLocalDate(Date date) {
        return Instant.ofEpochMilli(date.getTime()).atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
