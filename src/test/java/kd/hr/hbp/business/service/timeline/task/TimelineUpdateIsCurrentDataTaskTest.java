/*
 * Runs the task that resets the iscurrentdata flag and checks that afterwards the only current row
 * of the test entity is the one whose span holds today. Entity metadata rows are saved first, one
 * for the test entity and one for another entity, each with its own inherit path.
 */
package kd.hr.hbp.business.service.timeline.task;

import static kd.hr.hbp.business.service.timeline.TimelineTestData.ENTITY;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.day;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.max;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.row;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.stored;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.MemoryStore;

public class TimelineUpdateIsCurrentDataTaskTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    @Test
    public void exactlyTheRowCoveringTodayBecomesCurrent() {
        // The two metadata rows share their first inherit path element and differ in the second;
        // only the test entity's rows are asserted.
        entityMeta("M1", ENTITY, "0NKB12K4VH2O,4P3X7D6IF4T1", "1");
        entityMeta("M2", "t_hismodel", "0NKB12K4VH2O,OTHER", "1");
        // X ended yesterday but is stored as current, so the task has to clear the flag, not only
        // set it.
        DynamicObject past = row(1001L, "X", day(-30), day(-1));
        past.set("iscurrentdata", true);
        DynamicObject today = row(1001L, "Y", day(0), max());
        // Z belongs to another logic key and starts tomorrow, so it should not hold today.
        SaveServiceHelper.save(new DynamicObject[] {past, today, row(1002L, "Z", day(1), max())});

        new TimelineUpdateIsCurrentDataTask().execute(RequestContext.get(), Collections.emptyMap());

        assertFalse(stored("X").getBoolean("iscurrentdata"));
        assertTrue(stored("Y").getBoolean("iscurrentdata"));
        assertFalse(stored("Z").getBoolean("iscurrentdata"));
    }

    /**
     * Saves a bare entity metadata row with the given id, entity number, inherit path and type.
     */
    private static void entityMeta(String id, String number, String inheritPath, String type) {
        DynamicObject meta = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_devpn_entitymeta"));
        meta.set("id", id);
        meta.set("number", number);
        meta.set("inheritpath", inheritPath);
        meta.set("type", type);
        SaveServiceHelper.save(new DynamicObject[] {meta});
    }
}
