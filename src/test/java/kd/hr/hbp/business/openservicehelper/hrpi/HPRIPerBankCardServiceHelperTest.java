/*
 * Checks HPRIPerBankCardServiceHelper against an object registered as IHRPIPerBankCardService
 * under hrmp.hrpi, which logs every call in one flat list. Because of that log, one assertion
 * covers both the order of calls and their arguments. The tests fix two behaviours. First,
 * addPerBankCardResult puts ischeck=true into the caller's own map before forwarding it. Second,
 * both result calls return null without reaching the service when the map is empty.
 */
package kd.hr.hbp.business.openservicehelper.hrpi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.servicehelper.DispatchServiceHelper;

public class HPRIPerBankCardServiceHelperTest {

    /** Stands for hrmp/hrpi IHRPIPerBankCardService; records each call as its method name and arguments. */
    public static class FakeBankCardService {
        /**
         * Each call appends its method name and then its arguments, so two calls read as one list
         * in call order, e.g. name, flag, list, name, map.
         */
        private final List<Object> calls = new ArrayList<>();

        public Boolean deletePerBankCard(Boolean isHasRight, List<Map<String, Object>> mapList) {
            Collections.addAll(calls, "deletePerBankCard", isHasRight, mapList);
            return Boolean.TRUE;
        }

        public Map<String, Object> addPerBankCardResult(Map<String, Object> param) {
            // Logs a copy of the map as received, so later changes to the caller's map cannot
            // alter what the log shows was sent.
            Collections.addAll(calls, "addPerBankCardResult", new HashMap<>(param));
            return Collections.singletonMap("ok", (Object) 1);
        }

        public Map<String, Object> modifyPerBankCardResult(Map<String, Object> param) {
            Collections.addAll(calls, "modifyPerBankCardResult", param);
            return param;
        }
    }

    private FakeBankCardService service;

    /**
     * A new service object is registered before each test, so each test checks a log that starts
     * empty.
     */
    @Before
    public void setUp() {
        service = new FakeBankCardService();
        DispatchServiceHelper.registerService("hrmp.hrpi", "IHRPIPerBankCardService", service);
    }

    @Test
    public void callsReachTheBankCardServiceAndResultCallsMarkTheCheck() {
        List<Map<String, Object>> cards = new ArrayList<>();
        Map<String, Object> param = new HashMap<>();
        param.put("a", 1);

        assertTrue(HPRIPerBankCardServiceHelper.deletePerBankCard(false, cards));
        Map<String, Object> result = HPRIPerBankCardServiceHelper.addPerBankCardResult(param);

        assertEquals(Collections.singletonMap("ok", 1), result);
        Map<String, Object> sent = new HashMap<>();
        sent.put("a", 1);
        sent.put("ischeck", true);
        // The forwarded map is expected to hold ischeck=true, although the test put only a=1 into
        // param.
        assertEquals(Arrays.asList("deletePerBankCard", false, cards, "addPerBankCardResult", sent), service.calls);
        // The caller's map now holds ischeck as well, so the helper writes into the map it was
        // given rather than into a copy.
        assertEquals(sent, param);
    }

    @Test
    public void resultCallsWithAnEmptyMapReturnNullWithoutCalling() {
        assertNull(HPRIPerBankCardServiceHelper.addPerBankCardResult(new HashMap<>()));
        assertNull(HPRIPerBankCardServiceHelper.modifyPerBankCardResult(new HashMap<>()));
        assertTrue(service.calls.isEmpty());
    }
}
