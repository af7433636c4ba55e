/*
 * Registers EchoService instances under cloud-prefixed app names with DispatchServiceHelper, then
 * calls the HRMServiceHelper wrappers. Each test checks both the returned value and the arguments
 * the service recorded. The expected routing is hr, odc and hrmp for the three fixed helpers, and
 * the given cloud for invokeBizService, each joined to the app with a dot. invokeService also
 * needs the kd.isv.id system property as one more prefix; tearDown clears it so no test inherits
 * an ISV.
 */
package kd.hr.hbp.business.servicehelper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.DispatchServiceHelper;

public class HRMServiceHelperTest {

    /** A remote service that records the calls it gets and answers with its name and the first argument. */
    public static class EchoService {
        private final String name;
        /**
         * Kept in call order so a test can read the first call with calls.get(0).
         */
        private final List<Object[]> calls = new ArrayList<>();

        public EchoService(String name) {
            this.name = name;
        }

        public String m(Integer number, String text) {
            calls.add(new Object[] {number, text});
            // For name hr and number 1 this gives hr:1, which shows both which service answered
            // and that the Integer came through.
            return name + ":" + number;
        }
    }

    @After
    public void tearDown() {
        System.clearProperty("kd.isv.id");
    }

    @Test
    public void eachCloudHelperReachesItsServiceWithTheArgumentsUnchanged() {
        EchoService hr = new EchoService("hr");
        EchoService odc = new EchoService("odc");
        EchoService hrmp = new EchoService("hrmp");
        EchoService other = new EchoService("other");
        DispatchServiceHelper.registerService("hr.x", "S", hr);
        DispatchServiceHelper.registerService("odc.x", "S", odc);
        DispatchServiceHelper.registerService("hrmp.x", "S", hrmp);
        // cc is not one of the fixed clouds, so this checks that invokeBizService uses the cloud
        // passed to it.
        DispatchServiceHelper.registerService("cc.x", "S", other);

        String r1 = HRMServiceHelper.invokeHRService("x", "S", "m", 1, "a");
        String r2 = HRMServiceHelper.invokeODCService("x", "S", "m", 2, "b");
        String r3 = HRMServiceHelper.invokeHRMPService("x", "S", "m", 3, "c");
        String r4 = HRMServiceHelper.invokeBizService("cc", "x", "S", "m", 4, "d");

        assertEquals("hr:1", r1);
        assertEquals("odc:2", r2);
        assertEquals("hrmp:3", r3);
        assertEquals("other:4", r4);
        // The recorded arrays show that the Integer and String reached m unchanged and in order.
        assertArrayEquals(new Object[] {1, "a"}, hr.calls.get(0));
        assertArrayEquals(new Object[] {2, "b"}, odc.calls.get(0));
        assertArrayEquals(new Object[] {3, "c"}, hrmp.calls.get(0));
        assertArrayEquals(new Object[] {4, "d"}, other.calls.get(0));
    }

    @Test
    public void invokeServiceNeedsTheIsvAndPrefixesIt() {
        try {
            // Called while kd.isv.id is unset, so the helper is expected to throw.
            HRMServiceHelper.invokeService("hr", "abc", "S", "m", 1, "a");
            fail("no ISV");
        } catch (KDBizException e) {
            // The expected message names the service and method as "S. m", with a space after the
            // dot.
            assertEquals("S. m获取ISV供应商标识为空。", e.getMessage());
        }

        EchoService isv = new EchoService("isv");
        // With ISV x, cloud hr and app abc, the expected service name is x.hr.abc: the ISV goes in
        // front of the cloud-prefixed app.
        DispatchServiceHelper.registerService("x.hr.abc", "S", isv);
        System.setProperty("kd.isv.id", "x");
        String result = HRMServiceHelper.invokeService("hr", "abc", "S", "m", 5, "e");

        assertEquals("isv:5", result);
        assertArrayEquals(new Object[] {5, "e"}, isv.calls.get(0));
    }
}
