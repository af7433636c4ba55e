/*
 * Tests HR functions run inside formulas by AbstractFunctionExecuteService: days remaining until
 * retirement, the day count to a date, and user id lookups that read a cache held by
 * UserFunctionImpl. Values reach the formula as $name$ variables taken from a map. Dates are built
 * in KDDateUtils' system time zone, so the expected counts match what the functions compute.
 * tearDown removes the cache entry the last test adds, because the singleton would otherwise keep
 * it for later tests.
 */
package kd.hr.hbp.business.function.impl;

import static org.junit.Assert.assertEquals;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.After;
import org.junit.Test;

import kd.bos.service.KDDateUtils;
import kd.hr.hbp.business.function.service.AbstractFunctionExecuteService;

/** The HR functions called by name from a formula. */
public class FormulaFunctionsTest {

    /**
     * The leader lookup reads its cache under this exact key, so the test's entry must use it.
     */
    private static final String LEADER_KEY = "tenantgetPreLeaderhrpi_person";

    /**
     * An empty anonymous subclass is enough to reach execute, since the base class leaves nothing
     * to implement.
     */
    private final AbstractFunctionExecuteService service = new AbstractFunctionExecuteService() {
    };

    @After
    public void tearDown() {
        UserFunctionImpl.getInstance().getEntityUserMap().remove(LEADER_KEY);
    }

    @Test
    public void remainingDaysOfRetirement() {
        Calendar birth = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        // clear() zeroes every field, so the birth date is exactly midnight on 1990-01-01 in the
        // system zone.
        birth.clear();
        birth.set(1990, Calendar.JANUARY, 1);
        // male born 1990-01: 60 years plus the capped delay of 36 months -> 2053-01-01
        long expected = ChronoUnit.DAYS.between(LocalDate.now(KDDateUtils.getSysTimeZone().toZoneId()),
            LocalDate.of(2053, 1, 1));
        Object days = service.execute("getRemainingDaysOfRetirement($birth$, \"1010\", false)",
            Collections.<String, Object>singletonMap("birth", birth.getTime()));
        // The function returns an Integer, so the long is narrowed before comparing; a Long would
        // never equal it.
        assertEquals((int) expected, days);
    }

    @Test
    public void dateNormalDayCountOfADateTenDaysAhead() {
        Calendar date = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        // The count stays 10 even at 23:59 of that day, so only the calendar date counts, not the
        // time of day.
        date.add(Calendar.DAY_OF_MONTH, 10);
        date.set(Calendar.HOUR_OF_DAY, 23);
        date.set(Calendar.MINUTE, 59);
        assertEquals(10, service.execute("getDateNormalDayCount($d$)",
            Collections.<String, Object>singletonMap("d", date.getTime())));
    }

    @Test
    public void dateNormalDayCountOfTodayAndTomorrowIsZeroAndOne() {
        Calendar date = Calendar.getInstance(KDDateUtils.getSysTimeZone());
        // This is today's month and day at midnight but in 1992, and it still counts as 0, with
        // the next day counting as 1, so the year plays no part.
        date.set(1992, date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        assertEquals(0, service.execute("getDateNormalDayCount($d$)",
            Collections.<String, Object>singletonMap("d", date.getTime())));
        date.add(Calendar.DAY_OF_MONTH, 1);
        assertEquals(1, service.execute("getDateNormalDayCount($d$)",
            Collections.<String, Object>singletonMap("d", date.getTime())));
    }

    @Test
    public void userIdsComeFromTheCache() {
        Set<String> users = new HashSet<>(Collections.singleton("u9"));
        // Person 5 maps to the user set {u9}, but only under the leader key.
        UserFunctionImpl.getInstance().getEntityUserMap().put(LEADER_KEY, Collections.singletonMap(5L, users));
        Map<String, Object> vars = Collections.<String, Object>singletonMap("p", 5L);
        // The leader lookup returns the cached set as a JSON array string.
        assertEquals("[\"u9\"]", service.execute("getLeaderUserId($p$)", vars));
        // The self and department-leader lookups find no cache entry and give an empty string.
        assertEquals("", service.execute("getSelfUserId($p$)", vars));
        assertEquals("", service.execute("getDeptLeaderUserId($p$)", vars));
        // A non-numeric argument also gives an empty string rather than an error.
        assertEquals("", service.execute("getLeaderUserId(\"abc\")", null));
    }
}
