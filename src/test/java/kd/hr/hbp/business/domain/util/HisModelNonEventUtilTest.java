/*
 * Tests saveNonDatasEvent, which records one event for history rows that were saved without an
 * event of their own. It writes one hrcs_event row, one hrcs_busievent row for each business
 * object, and one hrcs_versionevent row for each entry of the effect map. setUp clears the store.
 * The first test registers the entity's event group, and the second leaves it unregistered and
 * expects a refusal.
 */
package kd.hr.hbp.business.domain.util;

import static kd.hr.hbp.business.domain.HisTestData.ENTITY;
import static kd.hr.hbp.business.domain.HisTestData.date;
import static kd.hr.hbp.business.domain.HisTestData.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.domain.HisTestData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisModelNonEventUtilTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    @Test
    public void writesOneEventOneBusinessEventPerObjectAndOneVersionEventPerVersion() {
        HisTestData.registerEventGroup(ENTITY);
        DynamicObject first = row(1001L, 100L, false, date(2020, 1, 1), date(2999, 12, 31), "1", "V0001");
        DynamicObject current = row(100L, 100L, true, date(2020, 1, 1), date(2999, 12, 31), "1", "");
        DynamicObject other = row(2001L, 200L, false, date(2021, 1, 1), date(2999, 12, 31), "1", "V0001");
        Map<Object, Object> effectRelMap = new HashMap<>();
        // The map is keyed by version id 1001, and its list holds the event maps of version 1001
        // and flagged row 100; these become boid 100's version events.
        effectRelMap.put(1001L, Arrays.asList(HisModelNonEventUtil.getRelToEventMap(first), HisModelNonEventUtil.getRelToEventMap(current)));

        // Rows of two objects, boids 100 and 200, are passed, but the effect map covers only 1001,
        // so boid 200 gets a business event with no version events.
        Map<String, Object> result = HisModelNonEventUtil.saveNonDatasEvent(ENTITY, new DynamicObject[]{first, other}, effectRelMap);

        long eventId = (Long) result.get("eventId");
        // A null filter reads every row, so the count proves that exactly one event exists in
        // total.
        DynamicObject[] events = new HRBaseServiceHelper("hrcs_event").query("eventtype,status,eventbatchtype,operatedate", null);
        assertEquals(1, events.length);
        assertEquals(eventId, events[0].getLong("id"));
        assertEquals("1", events[0].getString("status"));
        DynamicObject[] busiEvents = new HRBaseServiceHelper("hrcs_busievent").query("sourceentity,boid,event,status",
                new QFilter[]{new QFilter("event", "=", eventId)});
        assertEquals(2, busiEvents.length);
        assertEquals(ENTITY, busiEvents[0].getString("sourceentity"));
        // The query order is not relied on: boid 100's business event is picked by its boid.
        DynamicObject busiEvent100 = busiEvents[0].getLong("boid") == 100L ? busiEvents[0] : busiEvents[1];
        DynamicObject[] versionEvents = new HRBaseServiceHelper("hrcs_versionevent").query("vid,prestatus,busievent", null);
        // Only the two map entries yield version events, and none comes from boid 200's row 2001.
        assertEquals(2, versionEvents.length);
        for (DynamicObject versionEvent : versionEvents) {
            assertEquals(busiEvent100.getLong("id"), versionEvent.getLong("busievent"));
            // Both rows held status "1" when their maps were built, and that is the prior status
            // recorded.
            assertEquals("1", versionEvent.getString("prestatus"));
            assertTrue(versionEvent.getLong("vid") == 1001L || versionEvent.getLong("vid") == 100L);
        }
    }

    @Test
    public void noEventGroupForTheEntityOrItsAppIsRefused() {
        DynamicObject first = row(1001L, 100L, false, date(2020, 1, 1), date(2999, 12, 31), "1", "V0001");
        try {
            // With no group registered for the entity or its application, the save is refused, and
            // the message names the entity.
            HisModelNonEventUtil.saveNonDatasEvent(ENTITY, new DynamicObject[]{first}, new HashMap<>());
            fail();
        } catch (KDBizException e) {
            assertTrue(e.getMessage(), e.getMessage().contains(ENTITY));
        }
    }
}
