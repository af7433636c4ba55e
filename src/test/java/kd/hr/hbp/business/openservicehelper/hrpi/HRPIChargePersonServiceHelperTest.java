/*
 * Checks that HRPIChargePersonServiceHelper.queryChargeWithParentByOrgId passes the org ids, date
 * and structProject in that order to the IHRPIChargeService registered under hrmp.hrpi. It also
 * checks that the helper returns that service's map as the same object. The registered object
 * records its arguments as an array, so assertArrayEquals can compare them.
 */
package kd.hr.hbp.business.openservicehelper.hrpi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.servicehelper.DispatchServiceHelper;

public class HRPIChargePersonServiceHelperTest {

    /** Stands for hrmp/hrpi IHRPIChargeService. */
    public static class FakeChargeService {
        private Object[] seen;
        /**
         * One fixed map, returned as is, so assertSame can tell that the helper passes the
         * service's result straight through.
         */
        private final Map<Long, List<Map<String, Object>>> answer = Collections.singletonMap(1L, Collections.emptyList());

        public Map<Long, List<Map<String, Object>>> queryChargeWithParentByOrgId(List<Long> orgIds, Date queryDate, Long structProject) {
            seen = new Object[] {orgIds, queryDate, structProject};
            return answer;
        }
    }

    @Test
    public void queryChargeWithParentByOrgIdReachesTheChargeService() {
        FakeChargeService service = new FakeChargeService();
        DispatchServiceHelper.registerService("hrmp.hrpi", "IHRPIChargeService", service);
        List<Long> orgIds = Arrays.asList(1L, 2L);
        Date date = new Date(0L);

        // Unlike the other helpers in these tests, this one is called through a new instance, not
        // statically.
        Map<Long, List<Map<String, Object>>> result = new HRPIChargePersonServiceHelper().queryChargeWithParentByOrgId(orgIds, date, 9L);

        assertSame(service.answer, result);
        assertArrayEquals(new Object[] {orgIds, date, 9L}, service.seen);
    }
}
