/*
 * Seeds hrpi_empentrel rows and checks the service lengths HRServiceLengthCalculateHelper computes
 * for a list of ids. The first test uses the default calculation. The second uses a plug-in found
 * through META-INF/services on the thread's context class loader. An id with no stored row (99) is
 * expected to be absent, and so is row 3, saved with datastatus 0 and no end date. The plug-in
 * test swaps the context loader only for one call and restores it in finally, so later tests still
 * see the default.
 */
package kd.hr.hbp.business.servicehelper.hr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.service.ext.IHRServiceLengthCalculateService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HRServiceLengthCalculateHelperTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Before
    public void setUp() {
        // Runs before the saves so only these four rows exist when the helper queries.
        MemoryStore.clear();
        // Row 1 starts exactly two years before today and ends in 9999. The expected 2.000 means
        // the far-off end date is not used as the end of service.
        Calendar twoYearsAgo = Calendar.getInstance();
        twoYearsAgo.add(Calendar.YEAR, -2);
        save(1L, twoYearsAgo.getTime(), date(9999, 12, 31), null, "1", "2");
        // 2020-01-01 to 2023-01-01 is 3 years; adding the 0.5 adjustment gives the expected 3.500.
        save(2L, date(2020, 1, 1), date(2023, 1, 1), new BigDecimal("0.5"), "1", "2");
        save(3L, date(2020, 1, 1), null, null, "0", "2");
        // Row 5 has no dates and an empty initstatus, yet it is expected as a present 0.000 rather
        // than a missing key.
        save(5L, null, null, null, "1", "");
    }

    @Test
    public void defaultCalculatorGivesServiceLengthOfLoadedRows() {
        Map<Long, BigDecimal> lengths = HRServiceLengthCalculateHelper.calcServiceLengthByEmpentrelId(
            Arrays.asList(1L, 2L, 3L, 5L, 99L));
        // Three of the five ids are expected: 1, 2 and 5.
        assertEquals(3, lengths.size());
        assertEquals(new BigDecimal("2.000"), lengths.get(1L));
        assertEquals(new BigDecimal("3.500"), lengths.get(2L));
        assertEquals(new BigDecimal("0.000"), lengths.get(5L));
        // An id with no row yields an empty map, not an error.
        assertTrue(HRServiceLengthCalculateHelper.calcServiceLengthByEmpentrelId(
            Collections.singletonList(99L)).isEmpty());
    }

    @Test
    public void registeredPluginReplacesTheDefault() throws Exception {
        // A provider-configuration file in the java.util.ServiceLoader format, named after the
        // interface and listing FixedServiceLength.
        File services = new File(folder.getRoot(), "META-INF/services/" + IHRServiceLengthCalculateService.class.getName());
        services.getParentFile().mkdirs();
        Files.write(services.toPath(), (FixedServiceLength.class.getName() + "\n").getBytes(StandardCharsets.UTF_8));
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        // The new loader sees the temporary folder and delegates to the previous loader, which
        // still supplies the FixedServiceLength class itself.
        thread.setContextClassLoader(new URLClassLoader(new URL[]{folder.getRoot().toURI().toURL()}, previous));
        try {
            Map<Long, BigDecimal> lengths = HRServiceLengthCalculateHelper.calcServiceLengthByEmpentrelId(
                Collections.singletonList(2L));
            // compareTo ignores scale. A result of 7 instead of the default 3.500 shows that the
            // plug-in replaced the calculation.
            assertEquals(0, new BigDecimal("7").compareTo(lengths.get(2L)));
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    public static class FixedServiceLength implements IHRServiceLengthCalculateService {
        @Override
        public void calcServiceLength4EmpentrelDys(List<DynamicObject> empentrelDys) {
            // Writes the same value into servicelength on each row it is given; the helper is
            // expected to return that value.
            empentrelDys.forEach(emp -> emp.set("servicelength", new BigDecimal("7")));
        }
    }

    private static void save(long id, Date start, Date end, BigDecimal adjust, String dataStatus, String initStatus) {
        DynamicObject emp = new HRBaseServiceHelper("hrpi_empentrel").generateEmptyDynamicObject();
        emp.set("id", id);
        emp.set("startdate", start);
        emp.set("enddate", end);
        emp.set("adjustlength", adjust);
        emp.set("datastatus", dataStatus);
        emp.set("initstatus", initStatus);
        SaveServiceHelper.save(new DynamicObject[]{emp});
    }

    private static Date date(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes the time fields so the date is midnight in the default zone. set() takes
        // a zero-based month, hence month - 1.
        calendar.clear();
        calendar.set(year, month - 1, day);
        return calendar.getTime();
    }
}
