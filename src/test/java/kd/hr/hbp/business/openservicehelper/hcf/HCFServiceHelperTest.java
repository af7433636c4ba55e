/*
 * Checks that HCFServiceHelper.geneCandidateInfo hands the caller's candidate map to the
 * IHCFService registered under hrmp.hcf and returns that service's Long unchanged, here 42.
 */
package kd.hr.hbp.business.openservicehelper.hcf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.DispatchServiceHelper;

public class HCFServiceHelperTest {

    /** Stands for hrmp/hcf IHCFService. */
    public static class FakeHCFService {
        /**
         * Keeps the exact map reference it was given, so assertSame can prove the helper forwarded
         * the caller's own map and not a new one.
         */
        private Map<String, DynamicObjectCollection> seen;

        public Long geneCandidateInfo(Map<String, DynamicObjectCollection> candidateInfo) {
            seen = candidateInfo;
            return 42L;
        }
    }

    @Test
    public void geneCandidateInfoReachesHcfAndReturnsTheCandidateId() {
        FakeHCFService service = new FakeHCFService();
        DispatchServiceHelper.registerService("hrmp.hcf", "IHCFService", service);
        Map<String, DynamicObjectCollection> info = new HashMap<>();

        assertEquals(Long.valueOf(42L), HCFServiceHelper.geneCandidateInfo(info));
        assertSame(info, service.seen);
    }
}
