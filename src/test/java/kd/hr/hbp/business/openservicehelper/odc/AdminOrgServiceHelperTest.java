/*
 * Checks two AdminOrgServiceHelper calls that go to different services. getAdminOrgInfoByNumber
 * reaches queryAssignLevelOrgInfoById on IHAOSBatchAdminOrgInfoQueryService under hrmp.haos. merge
 * reaches IAdminOrgOperateService under odc.homs. Each registered object records its arguments and
 * returns one fixed map, so the test checks both the forwarded arguments and that each result
 * comes back as the same object. The helper's name differs from the service method it calls, and
 * this test pins that mapping.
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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.DispatchServiceHelper;

public class AdminOrgServiceHelperTest {

    /** Stands for hrmp/haos IHAOSBatchAdminOrgInfoQueryService. */
    public static class FakeInfoQueryService {
        private Object[] seen;
        /**
         * Built once and shared by the return and the assertion, so assertSame shows that the
         * helper did not rebuild the result.
         */
        private final Map<String, Map<String, Object>> answer = Collections.singletonMap("10", Collections.emptyMap());

        public Map<String, Map<String, Object>> queryAssignLevelOrgInfoById(List<Long> orgIds, List<String> orgNumbers, Integer level, Date date) {
            seen = new Object[] {orgIds, orgNumbers, level, date};
            return answer;
        }
    }

    /** Stands for odc/homs IAdminOrgOperateService. */
    public static class FakeOrgOperateService {
        private Object[] seen;
        /**
         * Fixed reply that is compared by reference only; its content does not matter to the test.
         */
        private final Map<String, Object> answer = Collections.singletonMap("success", true);

        public Map<String, Object> merge(DynamicObject billDy, List<DynamicObject> dyList, Map<String, DynamicObject> mergeMap) {
            seen = new Object[] {billDy, dyList, mergeMap};
            return answer;
        }
    }

    @Test
    public void levelQueryAndMergeReachTheirNamedServices() {
        FakeInfoQueryService query = new FakeInfoQueryService();
        FakeOrgOperateService operate = new FakeOrgOperateService();
        DispatchServiceHelper.registerService("hrmp.haos", "IHAOSBatchAdminOrgInfoQueryService", query);
        DispatchServiceHelper.registerService("odc.homs", "IAdminOrgOperateService", operate);
        List<Long> ids = Arrays.asList(10L);
        List<String> numbers = Arrays.asList("ORG10");
        Date date = new Date(0L);
        List<DynamicObject> merged = Collections.emptyList();
        Map<String, DynamicObject> mergeMap = Collections.emptyMap();

        assertSame(query.answer, AdminOrgServiceHelper.getAdminOrgInfoByNumber(ids, numbers, 2, date));
        // The bill object passed is null, and the array check below expects that null to reach the
        // service unchanged, not to be rejected by the helper.
        assertSame(operate.answer, AdminOrgServiceHelper.merge(null, merged, mergeMap));

        assertArrayEquals(new Object[] {ids, numbers, 2, date}, query.seen);
        assertArrayEquals(new Object[] {null, merged, mergeMap}, operate.seen);
    }
}
