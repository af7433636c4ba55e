/*
 * Checks HisEventEntityRepository against business-event rows saved under hrcs_busievent. Each
 * test starts from an emptied store reseeded by setUp with six rows, each differing from the
 * others in one field: event, source entity, status, cancellation or date. With those rows the
 * tests cover three things: the later-event queries, the grouping of an event's rows by source
 * entity, and the lookup of an event group and its table by number. Every repository call receives
 * busiHelper, the same helper that creates the rows, so queries and fixtures refer to one entity.
 */
package kd.hr.hbp.business.domain.repository;

import static kd.hr.hbp.business.domain.HisTestData.ENTITY;
import static kd.hr.hbp.business.domain.HisTestData.date;
import static kd.hr.hbp.business.domain.HisTestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.domain.HisTestData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisEventEntityRepositoryTest {

    private final HRBaseServiceHelper busiHelper = new HRBaseServiceHelper("hrcs_busievent");

    @Before
    public void setUp() {
        MemoryStore.clear();
        // Rows 11 and 12 are the baseline: executed status "1", not cancelled, dated 2024-01-10
        // under event 100. Row 13 differs only in source entity, row 14 only in status "0", and
        // row 16 only in a nonzero canceledeventid. Row 15 belongs to event 200 and carries a
        // later date, so each assertion below isolates one rule.
        busiEvent(11L, 100L, ENTITY, 1L, "1", 0L, date(2024, 1, 10));
        busiEvent(12L, 100L, ENTITY, 2L, "1", 0L, date(2024, 1, 10));
        busiEvent(13L, 100L, "t_other", 3L, "1", 0L, date(2024, 1, 10));
        busiEvent(14L, 100L, ENTITY, 4L, "0", 0L, date(2024, 1, 10));
        busiEvent(15L, 200L, ENTITY, 5L, "1", 0L, date(2024, 3, 1));
        busiEvent(16L, 200L, ENTITY, 6L, "1", 99L, date(2024, 3, 1));
    }

    @Test
    public void laterEventMeansExecutedUncancelledAndStrictlyAfterTheDate() {
        // Boid 1's row is dated Jan 10, after Jan 5, so a later event exists. With Jan 10 itself
        // the answer is false, so the comparison is strictly after.
        assertTrue(HisEventEntityRepository.existsLaterEvent(busiHelper, ENTITY, Collections.singletonList(1L), date(2024, 1, 5)));
        assertFalse(HisEventEntityRepository.existsLaterEvent(busiHelper, ENTITY, Collections.singletonList(1L), date(2024, 1, 10)));
        // Boid 4 is left out by its status "0" and boid 6 by its nonzero canceledeventid. An empty
        // boid list yields false.
        assertFalse(HisEventEntityRepository.existsLaterEvent(busiHelper, ENTITY, Collections.singletonList(4L), date(2024, 1, 5)));
        assertFalse(HisEventEntityRepository.existsLaterEvent(busiHelper, ENTITY, Collections.singletonList(6L), date(2024, 1, 5)));
        assertFalse(HisEventEntityRepository.existsLaterEvent(busiHelper, ENTITY, Collections.emptyList(), date(2024, 1, 5)));

        Map<String, Set<Long>> entityBoIds = new HashMap<>();
        entityBoIds.put(ENTITY, new HashSet<>(Arrays.asList(1L, 5L)));
        entityBoIds.put("t_other", Collections.singleton(3L));
        // With Jan 5 as the date, three rows count: boid 1 (Jan 10) and boid 5 (Mar 1) under
        // ENTITY, plus boid 3 under t_other. Moving the date to Feb 1 leaves only boid 5's March
        // row, so one row is returned.
        assertEquals(3, HisEventEntityRepository.queryLaterEventCount(busiHelper, entityBoIds, date(2024, 1, 5)));
        assertEquals(1, HisEventEntityRepository.queryLaterEvent(busiHelper, entityBoIds, date(2024, 2, 1)).length);
    }

    @Test
    public void sourceEntitiesAndBoidsOfAnEventAreGrouped() {
        // Event 100 has four rows, but boid 4 (status "0") is absent from the expected map. An
        // event with no rows, such as 999, yields null rather than an empty map.
        Map<String, Set<Long>> entityBoIds = HisEventEntityRepository.getBsEventSourceEntityAndBoIds(busiHelper, 100L);

        Map<String, Set<Long>> expected = new HashMap<>();
        expected.put(ENTITY, new HashSet<>(Arrays.asList(1L, 2L)));
        expected.put("t_other", Collections.singleton(3L));
        assertEquals(expected, entityBoIds);
        assertNull(HisEventEntityRepository.getBsEventSourceEntityAndBoIds(busiHelper, 999L));
    }

    @Test
    public void eventGroupIsFoundByNumberWithItsEntities() {
        // The group must be registered before the lookups, because both read it by the number "G_"
        // plus the entity.
        HisTestData.registerEventGroup(ENTITY);

        DynamicObject group = HisEventEntityRepository.getEventGroupByNumber("G_" + ENTITY);

        assertEquals("hrcs_busievent", group.getDynamicObject("busevententity").getString("number"));
        assertEquals(ENTITY, HisEventEntityRepository.getEventTableByNumber("G_" + ENTITY).getDynamicObject("entity").getString("number"));
    }

    /**
     * Builds an empty row from busiHelper, fills the fields the repository filters on, and stores
     * it through saved, so setUp needs one line per event row.
     */
    private void busiEvent(long id, long event, String entity, long boid, String status, long canceledEventId, java.util.Date operateDate) {
        DynamicObject dy = busiHelper.generateEmptyDynamicObject();
        dy.set("id", id);
        dy.set("event", event);
        dy.set("sourceentity", entity);
        dy.set("boid", boid);
        dy.set("status", status);
        dy.set("canceledeventid", canceledEventId);
        dy.set("operatedate", operateDate);
        saved(dy);
    }
}
