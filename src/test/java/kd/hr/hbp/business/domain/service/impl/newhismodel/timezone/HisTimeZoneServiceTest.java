/*
 * Tests that the plan start date (changebsed) is the start date shifted by the gap between the
 * system and user time zones. Both zones are set as system properties, and tearDown clears them so
 * later tests see the default zones.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel.timezone;

import static kd.hr.hbp.business.domain.HisTestData.date;
import static kd.hr.hbp.business.domain.HisTestData.row;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.service.KDDateUtils;

public class HisTimeZoneServiceTest {

    @After
    public void tearDown() {
        System.clearProperty(KDDateUtils.SYS_TIME_ZONE);
        System.clearProperty(KDDateUtils.USER_TIME_ZONE);
    }

    @Test
    public void planDateIsTheStartMovedByTheSystemToUserZoneGap() {
        System.setProperty(KDDateUtils.SYS_TIME_ZONE, "GMT+08:00");
        // The system zone at GMT+8 and the user zone at GMT give an eight-hour gap.
        System.setProperty(KDDateUtils.USER_TIME_ZONE, "GMT");
        DynamicObject future = row(0L, 100L, false, date(2999, 1, 1), date(2999, 12, 31), "", "");
        DynamicObject past = row(0L, 100L, false, date(2020, 1, 1), date(2020, 12, 31), "", "");

        // One call fills both rows, a start far in the future and one in the past, and the same
        // shift applies to each.
        HisTimeZoneService.getInstance().initPlanBsedByArray(new DynamicObject[]{future, past});
        // For the row starting in 2999, the returned status is "0".
        String status = HisTimeZoneService.getInstance().firstInitPlanBsedAndStatus(future);

        long eightHours = 8 * 3600 * 1000L;
        // The shift is added: 2999-01-01 plus eight hours, counted in milliseconds.
        assertEquals(date(2999, 1, 1).getTime() + eightHours, future.getDate("changebsed").getTime());
        assertEquals(date(2020, 1, 1).getTime() + eightHours, past.getDate("changebsed").getTime());
        assertEquals("0", status);
    }
}
