/*
 * Checks that PositionServiceHelper.queryAllChildPositionHis forwards the position ids, the date
 * and the containsDarkpos flag, in that order, to the IPositionService registered under hrmp.hbpm,
 * and that it returns the service's map as the same object.
 */
package kd.hr.hbp.business.openservicehelper.odc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import kd.bos.servicehelper.DispatchServiceHelper;

public class PositionServiceHelperTest {

    /** Stands for hrmp/hbpm IPositionService. */
    public static class FakePositionService {
        private Object[] seen;
        /**
         * Fixed answer compared by reference, so the helper must return the service's map itself
         * and not a copy.
         */
        private final Map<String, Object> answer = Collections.singletonMap("data", Collections.emptyList());

        public Map<String, Object> queryAllChildPositionHis(List<Long> positionIdList, Date date, Boolean containsDarkpos) {
            seen = new Object[] {positionIdList, date, containsDarkpos};
            return answer;
        }
    }

    @Test
    public void queryAllChildPositionHisReachesThePositionService() {
        FakePositionService service = new FakePositionService();
        DispatchServiceHelper.registerService("hrmp.hbpm", "IPositionService", service);
        List<Long> ids = Arrays.asList(3L, 4L);
        Date date = new Date(0L);

        // Passing true shows that the Boolean flag reaches the service as given; the array check
        // compares it with equals.
        assertSame(service.answer, PositionServiceHelper.queryAllChildPositionHis(ids, date, true));
        assertArrayEquals(new Object[] {ids, date, true}, service.seen);
    }
}
