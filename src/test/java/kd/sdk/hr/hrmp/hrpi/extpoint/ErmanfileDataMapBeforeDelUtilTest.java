/*
 * Checks that ErmanfileDataMapBeforeDelUtil.getData hands an entity name and its ids to a plug-in
 * found through the extension point's service registration. It also checks that getData does
 * nothing when no plug-in is visible. RecordingPlugin keeps each map it receives in a static list,
 * which is cleared before each test.
 */
package kd.sdk.hr.hrmp.hrpi.extpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

public class ErmanfileDataMapBeforeDelUtilTest {

    /** Registered in src/test/resources/META-INF/services under the extension point's name. */
    public static class RecordingPlugin implements IErmanfileDataMapBeforeDelExtService {
        /**
         * Static because the lookup, not the test, creates the plug-in instance, so this list is
         * the only way to see what it received.
         */
        static final List<Map<String, List<Long>>> RECEIVED = new ArrayList<>();

        @Override
        public Map<String, List<Long>> getDataMap(Map<String, List<Long>> dataMap) {
            RECEIVED.add(dataMap);
            return dataMap;
        }
    }

    @Before
    public void setUp() {
        RecordingPlugin.RECEIVED.clear();
    }

    @Test
    public void registeredPluginReceivesEntityAndPks() {
        ErmanfileDataMapBeforeDelUtil.getData("hrpi_x", Arrays.asList(1L, 2L));
        // Exactly one call is expected, with a single map from hrpi_x to the ids in their given
        // order.
        assertEquals(Collections.singletonList(Collections.singletonMap("hrpi_x", Arrays.asList(1L, 2L))),
            RecordingPlugin.RECEIVED);
    }

    @Test
    public void withoutPluginItReturnsQuietly() {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // a loader that sees no plug-in registrations
        thread.setContextClassLoader(new URLClassLoader(new URL[0], null));
        try {
            ErmanfileDataMapBeforeDelUtil.getData("hrpi_x", Arrays.asList(1L, 2L));
        } finally {
            thread.setContextClassLoader(previous);
        }
        // getData must return without throwing, and the list stays empty because no plug-in was
        // reached.
        assertTrue(RecordingPlugin.RECEIVED.isEmpty());
    }
}
