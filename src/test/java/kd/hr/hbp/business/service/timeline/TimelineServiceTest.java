/*
 * Checks that the timeline service writes one log entry for a modified row. The entry records the
 * operation name, entity, row id, logic key value, event id and user, and its JSON content holds
 * the old and new value of each changed field.
 */
package kd.hr.hbp.business.service.timeline;

import static kd.hr.hbp.business.service.timeline.TimelineTestData.ENTITY;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.day;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.max;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.row;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.stored;
import static org.junit.Assert.assertEquals;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.MemoryStore;

public class TimelineServiceTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    @Test
    public void aModifiedRowIsLoggedWithItsChangedFields() {
        // The row is saved directly, without a handler, so its stored end date is the maximum
        // date.
        SaveServiceHelper.save(new DynamicObject[] {row(1001L, "R1", day(-300), max())});
        DynamicObject r1 = stored("R1");
        // The old end date is read before the change because the log must show the value before
        // and after.
        String oldEnd = r1.getString("enddate");
        r1.set("enddate", day(-11));

        TimelineService.getInstance().writeLog("modify", Collections.singletonList(r1), 42L);

        DynamicObject[] logs = BusinessDataServiceHelper.load("hbp_timelinelog", null, null);
        assertEquals(1, logs.length);
        DynamicObject log = logs[0];
        assertEquals("modify", log.getString("opname"));
        assertEquals(ENTITY, log.getString("entitynumber"));
        assertEquals(r1.getLong("id"), log.getLong("opobjid"));
        // The logic key is logged as the boid value in text form.
        assertEquals("1001", log.getString("oplogickey"));
        assertEquals(42L, log.getLong("eventid"));
        assertEquals("administrator", log.getString("username"));
        // enddate is the only changed field, so the content holds pk, op and a single entry with
        // old, new and title.
        assertEquals("{\"pk\":\"" + r1.getLong("id") + "\",\"op\":\"modify\",\"enddate\":{\"old\":\"" + oldEnd + "\",\"new\":\""
            + r1.getString("enddate") + "\",\"title\":\"End date\"}}", log.getString("modifycontent"));
    }
}
