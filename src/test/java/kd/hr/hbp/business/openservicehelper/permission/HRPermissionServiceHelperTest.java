/*
 * Checks two HRPermissionServiceHelper calls that both go to hrmp.hrcs but to different registered
 * services. getAuthorizedOrgTeams goes to IHRCSBizDataPermissionService, and userAssignRole goes
 * to IHRCSPermManageService. Each registered object stores its arguments as an array and returns
 * one fixed answer. The test can therefore check that the arguments keep their order and that each
 * helper returns the service's object itself.
 */
package kd.hr.hbp.business.openservicehelper.permission;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;

import kd.bos.servicehelper.DispatchServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.model.AuthorizedOrgTeamResult;
import kd.hr.hbp.common.model.perm.UserBucaPermDataParam;

public class HRPermissionServiceHelperTest {

    /** Stands for hrmp/hrcs IHRCSBizDataPermissionService. */
    public static class FakeDataPermissionService {
        private Object[] seen;
        /**
         * A single result object, compared only by reference, so an empty default instance is
         * enough.
         */
        private final AuthorizedOrgTeamResult answer = new AuthorizedOrgTeamResult();

        public AuthorizedOrgTeamResult getAuthorizedOrgTeams(Long userId, String appId, String entityNumber, String permItemId, String propKey) {
            seen = new Object[] {userId, appId, entityNumber, permItemId, propKey};
            return answer;
        }
    }

    /** Stands for hrmp/hrcs IHRCSPermManageService. */
    public static class FakePermManageService {
        private Object[] seen;
        /**
         * Built once and returned as is; the test compares it by reference only.
         */
        private final HrApiResponse<Object> answer = new HrApiResponse<>(true, "200", null, null);

        public HrApiResponse<Object> userAssignRole(Long userId, String roleNumber, Date validStart, Date validEnd, Boolean isCustomData,
                Map<Long, UserBucaPermDataParam> bucaPermData, Long creatorId) {
            // Records all seven arguments, so a swap of the two dates or of the user and creator
            // ids would fail the array check.
            seen = new Object[] {userId, roleNumber, validStart, validEnd, isCustomData, bucaPermData, creatorId};
            return answer;
        }
    }

    @Test
    public void teamQueryAndRoleAssignmentReachTheHrcsServices() {
        FakeDataPermissionService data = new FakeDataPermissionService();
        FakePermManageService manage = new FakePermManageService();
        DispatchServiceHelper.registerService("hrmp.hrcs", "IHRCSBizDataPermissionService", data);
        DispatchServiceHelper.registerService("hrmp.hrcs", "IHRCSPermManageService", manage);
        Date start = new Date(0L);
        Date end = new Date(1000L);
        // Start 0 and end 1000 differ, and so do user 1 and creator 2, so any mix-up of arguments
        // of the same type shows up. The one-entry scope map keyed 5 must arrive unchanged.
        Map<Long, UserBucaPermDataParam> scope = Collections.singletonMap(5L, new UserBucaPermDataParam());

        assertSame(data.answer, HRPermissionServiceHelper.getAuthorizedOrgTeams(1L, "app", "ent", "item", "org"));
        assertSame(manage.answer, HRPermissionServiceHelper.userAssignRole(1L, "R01", start, end, false, scope, 2L));

        assertArrayEquals(new Object[] {1L, "app", "ent", "item", "org"}, data.seen);
        assertArrayEquals(new Object[] {1L, "R01", start, end, false, scope, 2L}, manage.seen);
    }
}
