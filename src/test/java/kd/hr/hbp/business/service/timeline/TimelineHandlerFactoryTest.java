/*
 * Exercises the timeline handlers that the factory returns for each time-span model, against an
 * in-memory store that is cleared before every test. Rows share the logic key boid, so all rows
 * with boid 1001 form one timeline, which timeline() reloads after each change. The gap-allowing,
 * non-overlapping model trims, splits and covers existing spans, and only the span holding today
 * is marked current. The overlapping model saves rows as given, logs each one and reports their
 * ids. The SDK handler for the contiguous model returns the computed rows without storing them. A
 * null model type has no handler.
 */
package kd.hr.hbp.business.service.timeline;

import static kd.hr.hbp.business.service.timeline.TimelineTestData.ENTITY;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.day;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.max;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.row;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.domain.model.timeline.TimelineDataGroup;
import kd.hr.hbp.business.domain.model.timeline.TimelineHandlerResult;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;

public class TimelineHandlerFactoryTest {

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    @Test
    public void withGapsAllowedARowInsideAnotherSplitsItAndAWiderRowCoversWhatItHolds() {
        // The handler needs the current timeline passed in; the first add gets an empty list
        // because nothing is stored yet.
        ITimelineHandler handler = TimelineHandlerFactory.getTimelineHandler(ENTITY, conf(TimelineModelTypeEnum.INTERRUPTION_NOOVERLAP));
        handler.add(row(1001L, "A", day(-15), day(15)), Collections.emptyList());

        // B (-5..5) lies inside A (-15..15), so A is cut to end on day -6, the day before B
        // starts. A copy of A covers day 6, the day after B ends, to day 15. That makes two
        // partition changes, and only B, which holds today, is current.
        TimelineHandlerResult split = handler.add(row(1001L, "B", day(-5), day(5)), timeline());
        assertEquals(2, split.getPartitionChanges().size());
        assertSpan("A", day(-15), day(-6), false);
        assertSpan("B", day(-5), day(5), true);
        DynamicObject copy = timeline().stream().filter(dy -> dy.getDate("startdate").equals(day(6))).findFirst().get();
        assertEquals("A", copy.getString("name"));
        assertEquals(day(15), copy.getDate("enddate"));
        assertFalse(copy.getBoolean("iscurrentdata"));

        long b = stored("B").getLong("id");
        // C (-7..20) fully spans B (-5..5) and the copy (6..15), so both are removed and reported
        // as covers. A, which only overlaps C, is cut to end on day -8, leaving A and C.
        TimelineHandlerResult cover = handler.add(row(1001L, "C", day(-7), day(20)), timeline());
        assertEquals(new HashSet<>(Arrays.asList(b, copy.getLong("id"))), new HashSet<>(cover.getRemoveIds()));
        assertEquals(2, cover.getCovers().size());
        assertEquals(2, timeline().size());
        assertSpan("A", day(-15), day(-8), false);
        assertSpan("C", day(-7), day(20), true);
    }

    @Test
    public void withGapsAllowedRowsAddedTogetherGetTheSameFlagsAsOneByOne() {
        ITimelineHandler handler = TimelineHandlerFactory.getTimelineHandler(ENTITY, conf(TimelineModelTypeEnum.INTERRUPTION_NOOVERLAP));
        // Only B's span (-5..5) holds today, so B alone is current, matching the flags that three
        // separate adds would give.
        handler.addBatchInSameTimeline(Arrays.asList(row(1001L, "A", day(-15), day(-10)), row(1001L, "B", day(-5), day(5)),
            row(1001L, "C", day(8), day(9))), Collections.emptyList());
        assertSpan("A", day(-15), day(-10), false);
        assertSpan("B", day(-5), day(5), true);
        assertSpan("C", day(8), day(9), false);
    }

    @Test
    public void withGapsAllowedAGroupAfterAnEmptyGroupIsStillAdded() {
        ITimelineHandler handler = TimelineHandlerFactory.getTimelineHandler(ENTITY, conf(TimelineModelTypeEnum.INTERRUPTION_NOOVERLAP));
        // An empty first group must not stop the second group from being processed.
        handler.addBatch(Arrays.asList(new TimelineDataGroup(Collections.emptyList(), Collections.emptyList()),
            new TimelineDataGroup(Collections.singletonList(row(1001L, "A", day(-5), day(5))), Collections.emptyList())));
        assertSpan("A", day(-5), day(5), true);
    }

    @Test
    public void withOverlapsAllowedRowsAreSavedAsGiven() {
        ITimelineHandler handler = TimelineHandlerFactory.getTimelineHandler(ENTITY, conf(TimelineModelTypeEnum.INTERRUPTION_OVERLAP));
        // These spans overlap and both hold today, yet neither is marked current under this model.
        handler.addBatchInSameTimeline(Arrays.asList(row(1001L, "B", day(-5), day(5)), row(1001L, "C", day(-3), day(3))), Collections.emptyList());
        assertSpan("B", day(-5), day(5), false);
        assertSpan("C", day(-3), day(3), false);

        // Deleting B leaves only C in the timeline.
        handler.delete(stored("B").getLong("id"), timeline());
        assertNull(stored("B"));
        assertEquals(1, timeline().size());
    }

    @Test
    public void withOverlapsAllowedTheResultAndTheLogCarryTheRowsIds() {
        ITimelineHandler handler = TimelineHandlerFactory.getTimelineHandler(ENTITY, conf(TimelineModelTypeEnum.INTERRUPTION_OVERLAP));
        TimelineHandlerResult added = handler.addBatch(Collections.singletonList(new TimelineDataGroup(
            Arrays.asList(row(1001L, "B", day(-5), day(5)), row(1001L, "C", day(-3), day(3))), Collections.emptyList())));
        DynamicObject b = stored("B");
        long c = stored("C").getLong("id");
        // The returned rows keep the order they were given in, B then C, and carry the ids the
        // store assigned.
        assertEquals(Arrays.asList(b.getLong("id"), c), added.getNewOrModifyDataList().stream().map(dy -> dy.getLong("id")).collect(Collectors.toList()));
        // One log entry is written per saved row, keyed by opobjid; its modifycontent holds the
        // row's new name.
        DynamicObject[] logs = BusinessDataServiceHelper.load("hbp_timelinelog", null, null);
        assertEquals(new HashSet<>(Arrays.asList(b.getLong("id"), c)), Arrays.stream(logs).map(log -> log.getLong("opobjid")).collect(Collectors.toSet()));
        for (DynamicObject log : logs) {
            assertTrue(log.getString("modifycontent").contains("\"new\":\"" + (log.getLong("opobjid") == c ? "C" : "B") + "\""));
        }

        b.set("enddate", day(2));
        // modify reports the same row id it was given rather than a new one.
        assertEquals(b.getLong("id"), handler.modify(b, timeline()).getNewOrModifyDataList().get(0).getLong("id"));
        assertEquals(Collections.singletonList(c), handler.delete(c, timeline()).getRemoveIds());
    }

    @Test
    public void withoutDatabaseTheContiguousModelOnlyComputesAndAnUnknownModelHasNoHandler() {
        // The SDK handler is asked for the contiguous model, whose spans run to the maximum end
        // date.
        ITimelineHandler handler = TimelineHandlerFactory.getTimelineHandlerForSDK(ENTITY, conf(TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP));
        handler.add(row(1001L, "A", day(-15), max()), Collections.emptyList());
        // Only the result of this call is checked; A was stored by the first add and B's span,
        // like A's, reaches the maximum end date.
        TimelineHandlerResult result = handler.add(row(1001L, "B", day(-5), max()), timeline(), true);

        // In the result, A is cut to end on day -6, the day before B starts, and B follows it. Yet
        // the store still holds A unchanged and has no B, so these rows were computed but not
        // saved.
        assertEquals(day(-6), result.getNewOrModifyDataList().get(0).getDate("enddate"));
        assertEquals("B", result.getNewOrModifyDataList().get(1).getString("name"));
        assertEquals(max(), stored("A").getDate("enddate"));
        assertNull(stored("B"));

        try {
            // A configuration with a null type makes the factory throw, and the message names the
            // missing type as null.
            TimelineHandlerFactory.getTimelineHandler(ENTITY, conf(null));
            fail();
        } catch (KDBizException expected) {
            assertEquals("Have no TimeLineHandler: null", expected.getMessage());
        }
    }

    /**
     * The logic key is the single field boid; the set is a mutable HashSet.
     */
    private static TimelineEntityConf conf(TimelineModelTypeEnum type) {
        return new TimelineEntityConf(type, new HashSet<>(Collections.singleton("boid")));
    }

    private static List<DynamicObject> timeline() {
        // Loads every stored row whose boid is 1001, that is, the whole test timeline.
        return TimelineService.getInstance().queryTimespanByLogicKey(ENTITY, Collections.singletonList(Collections.singletonMap("boid", 1001L)));
    }

    /**
     * Looks the row up by name, so every name in a test must be unique.
     */
    private static void assertSpan(String name, Date start, Date end, boolean current) {
        DynamicObject row = stored(name);
        assertEquals(name + " start", start, row.getDate("startdate"));
        assertEquals(name + " end", end, row.getDate("enddate"));
        assertEquals(name + " current", current, row.getBoolean("iscurrentdata"));
        // A non-zero id shows that the row was saved and given an id.
        assertTrue(row.getLong("id") != 0L);
    }
}
