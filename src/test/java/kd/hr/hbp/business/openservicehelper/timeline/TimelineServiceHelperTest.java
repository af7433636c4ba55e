/*
 * Exercises TimelineServiceHelper against a store that is emptied before each test, using rows for
 * ENTITY keyed by boid. The tests cover reading a form's timeline configuration and template
 * inheritance, and querying by logic key or by filter. They also cover the create, update and
 * delete calls that keep each boid's rows end to end: a later row cuts the row before it, a moved
 * start moves the previous end, and a deleted row stretches the previous one. They fix the exact
 * error texts and the added, modified and deleted id lists in each TimelineResultInfo.
 */
package kd.hr.hbp.business.openservicehelper.timeline;

import static kd.hr.hbp.business.service.timeline.TimelineTestData.ENTITY;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.day;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.max;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.row;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.service.timeline.dao.TimelineEntityConf;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.constants.timeline.TimelineModelTypeEnum;
import kd.hr.hbp.common.constants.timeline.api.TimelineResultInfo;

public class TimelineServiceHelperTest {

    @Before
    public void setUp() {
        // Empties MemoryStore so that rows and form metadata saved by one test cannot change
        // another test's counts or spans.
        MemoryStore.clear();
    }

    @Test
    public void configurationIsReadFromTheFormsTimelineControl() {
        // ENTITY's form is expected to give a no-gap, no-overlap model keyed by boid alone, with
        // both startDateLimit and cover off.
        TimelineEntityConf conf = TimelineServiceHelper.queryTimelineEntityConf(ENTITY);
        assertEquals(TimelineModelTypeEnum.NOINTERRUPTION_NOOVERLAP, conf.getModelTypeEnum());
        assertEquals(Collections.singleton("boid"), conf.getLogicKey());
        assertFalse(conf.getStartDateLimit());
        assertFalse(conf.getCover());
        assertTrue(conf.getNeedTimerDealCurrent());
        // Null comes back, without an exception, for an unknown form, for t_hismodel and for a
        // blank number.
        assertNull(TimelineServiceHelper.queryTimelineEntityConf("tl_nosuchform"));
        assertNull(TimelineServiceHelper.queryTimelineEntityConf("t_hismodel"));
        assertNull(TimelineServiceHelper.queryTimelineEntityConf(" "));
    }

    @Test
    public void anEntityInheritsTheTemplateWhenItsInheritPathHoldsTheTemplatesId() {
        // Arguments are metadata id, number and inheritpath, a comma-separated id list. ENTITY's
        // path contains the template's id 4P3X7D6IF4T1, while plain's path holds only
        // 0NKB12K4VH2O.
        formMeta("4P3X7D6IF4T1", "hbp_bd_timelinemintpl", "0NKB12K4VH2O");
        formMeta("TL1", ENTITY, "0NKB12K4VH2O,4P3X7D6IF4T1");
        formMeta("PL1", "plain", "0NKB12K4VH2O");
        assertTrue(TimelineServiceHelper.isInheritTpl(ENTITY));
        assertFalse(TimelineServiceHelper.isInheritTpl("plain"));
        // A number with no metadata row answers false rather than failing.
        assertFalse(TimelineServiceHelper.isInheritTpl("nosuchform"));

        Map<String, Boolean> expected = new HashMap<>();
        expected.put(ENTITY, true);
        expected.put("plain", false);
        expected.put("nosuchform", false);
        assertEquals(expected, TimelineServiceHelper.isInheritTpls(new HashSet<>(Arrays.asList(ENTITY, "plain", "nosuchform"))));
        // An empty set gives null, not an empty map.
        assertNull(TimelineServiceHelper.isInheritTpls(new HashSet<>()));
    }

    @Test
    public void timespansAreQueriedByLogicKeyValuesOrByFilter() {
        // Four rows over three boids: 1001 has a closed row A and an open current row B, while
        // 1002 and 1003 have one open row each.
        DynamicObject a = row(1001L, "A", day(-30), day(-1));
        a.set("iscurrentdata", false);
        DynamicObject b = row(1001L, "B", day(0), max());
        b.set("iscurrentdata", true);
        SaveServiceHelper.save(new DynamicObject[] {a, b, row(1002L, "C", day(0), max()), row(1003L, "D", day(0), max())});

        // Rows for every listed boid are returned, so 1001 alone gives 2 rows and 1001 plus 1002
        // gives 3.
        assertEquals(2, TimelineServiceHelper.queryTimespanByLogicKey(ENTITY, Collections.singletonList(boid(1001L))).size());
        assertEquals(3, TimelineServiceHelper.queryTimespanByLogicKey(ENTITY, Arrays.asList(boid(1001L), boid(1002L))).size());
        List<DynamicObject> current = TimelineServiceHelper.queryTimespanByQFilter(ENTITY, new QFilter("iscurrentdata", "=", true));
        assertEquals(1, current.size());
        assertEquals("B", current.get(0).getString("name"));
    }

    @Test
    public void rowsAddedOneAtATimeCutTheRowBeforeThem() {
        // Each new row for boid 1001 starts after the open row before it, so that row's end is cut
        // to the step before the new start: R1 ends at day(-11), R2 at day(19).
        HrApiResponse<TimelineResultInfo> first = TimelineServiceHelper.createTimespan(ENTITY, row(1001L, "R1", day(-300), max()));
        TimelineServiceHelper.createTimespan(ENTITY, row(1001L, "R2", day(-10), max()));
        HrApiResponse<TimelineResultInfo> third = TimelineServiceHelper.createTimespan(ENTITY, row(1001L, "R3", day(20), max()));

        assertTrue(third.isSuccess());
        // The current flag follows the span that contains day(0): R2 here, S1 in the batch test,
        // and R1 once R2 is deleted.
        assertSpan("R1", day(-300), day(-11), false);
        assertSpan("R2", day(-10), day(19), true);
        assertSpan("R3", day(20), max(), false);
        // The third call reports R3 as added and R2, whose end it cut, as modified; R1 is not
        // touched by that call.
        assertEquals(Collections.singletonList(stored("R1").getLong("id")), first.getData().getIdsOfAdd());
        assertEquals(Collections.singletonList(stored("R3").getLong("id")), third.getData().getIdsOfAdd());
        assertEquals(Collections.singletonList(stored("R2").getLong("id")), third.getData().getIdsOfModify());
    }

    @Test
    public void rowsAddedAllAtOnceGiveTheSameTimeline() {
        // One batch with three rows for 1001 in start order plus one row for 1002 must give the
        // same spans as adding them one at a time. All four ids count as adds because none existed
        // before.
        HrApiResponse<TimelineResultInfo> response = TimelineServiceHelper.createTimespans(ENTITY, new DynamicObject[] {
            row(1001L, "R1", day(-300), max()), row(1001L, "R2", day(-10), max()), row(1001L, "R3", day(20), max()),
            row(1002L, "S1", day(-5), max())});

        assertTrue(response.isSuccess());
        assertEquals(4, response.getData().getIdsOfAdd().size());
        assertSpan("R1", day(-300), day(-11), false);
        assertSpan("R2", day(-10), day(19), true);
        assertSpan("R3", day(20), max(), false);
        assertSpan("S1", day(-5), max(), true);
    }

    @Test
    public void logicKeyValuesThatJoinToTheSameTextKeepTheirOwnTimelines() {
        // In tl_pair, boid 11 with name "1" and boid 1 with name "11" join to the same text. The
        // test expects their timelines to stay apart.
        TimelineServiceHelper.createTimespan("tl_pair", pair(11L, "1", day(-20)));
        HrApiResponse<TimelineResultInfo> response = TimelineServiceHelper.createTimespans("tl_pair",
            new DynamicObject[] {pair(1L, "11", day(-10)), pair(11L, "1", day(-5))});

        assertTrue(response.isSuccess());
        // Boid 1's single row stays open to max(). Boid 11's first row is cut to day(-6) because
        // its second row starts at day(-5).
        assertEquals(max(), pairRows(1L).get(0).getDate("enddate"));
        assertEquals(day(-6), pairRows(11L).get(0).getDate("enddate"));
        assertEquals(day(-5), pairRows(11L).get(1).getDate("startdate"));
    }

    @Test
    public void aRowStartingBeforeTheEarliestStartIsRefused() {
        // The earliest start for boid 1001 is now day(-10), so a row starting at day(-20) must be
        // refused.
        TimelineServiceHelper.createTimespan(ENTITY, row(1001L, "R1", day(-10), max()));
        DynamicObject early = row(1001L, "R0", day(-20), max());
        HrApiResponse<TimelineResultInfo> response = TimelineServiceHelper.createTimespan(ENTITY, early);

        assertFalse(response.isSuccess());
        // The error text is the new row's id, a fixed message, the earliest start formatted by
        // HRDateTimeUtils, and a fixed ending with CRLF; it is compared exactly.
        assertEquals(early.getLong("id") + ": 新增数据不可早于最早Start date" + kd.hr.hbp.common.util.HRDateTimeUtils.formatDate(day(-10)) + "。\r\n",
            response.getErrorMessage());
        // Nothing of a refused row is saved.
        assertNull(stored("R0"));
        // An empty batch also fails rather than succeeding with nothing to do.
        assertFalse(TimelineServiceHelper.createTimespans(ENTITY, new DynamicObject[0]).isSuccess());
    }

    @Test
    public void movingAStartMovesTheEndOfTheRowBefore() {
        addThreeRows();
        DynamicObject r2 = stored("R2");
        // Moving R2's start from day(-10) to day(-5) must pull R1's end to day(-6), so no gap
        // opens. Both rows are reported as modified and none as added.
        r2.set("startdate", day(-5));
        HrApiResponse<TimelineResultInfo> response = TimelineServiceHelper.updateTimespan(ENTITY, r2);

        assertTrue(response.isSuccess());
        assertSpan("R1", day(-300), day(-6), false);
        assertSpan("R2", day(-5), day(19), true);
        assertSpan("R3", day(20), max(), false);
        assertTrue(response.getData().getIdsOfAdd().isEmpty());
        // Compared as sets, so the test does not depend on the order of the modified ids.
        assertEquals(new HashSet<>(Arrays.asList(stored("R1").getLong("id"), r2.getLong("id"))),
            new HashSet<>(response.getData().getIdsOfModify()));
    }

    @Test
    public void theLogicKeyAndTheLastRowsEndCannotBeChanged() {
        addThreeRows();
        DynamicObject r2 = stored("R2");
        // Changing boid would move R2 onto another timeline. The helper refuses this with a fixed
        // message that carries no row id.
        r2.set("boid", 1002L);
        HrApiResponse<TimelineResultInfo> moved = TimelineServiceHelper.updateTimespan(ENTITY, r2);
        assertFalse(moved.isSuccess());
        assertEquals("逻辑主键字段的值不能被修改。\r\n", moved.getErrorMessage());

        DynamicObject r3 = stored("R3");
        // R3 is the last row and ends at max(). Moving that end fails with R3's id in the message,
        // and the stored spans stay as before.
        r3.set("enddate", day(100));
        HrApiResponse<TimelineResultInfo> shortened = TimelineServiceHelper.updateTimespan(ENTITY, r3);
        assertFalse(shortened.isSuccess());
        assertEquals(r3.getLong("id") + ": 最后一段End date不可调整。\r\n", shortened.getErrorMessage());
        assertSpan("R2", day(-10), day(19), true);
        assertSpan("R3", day(20), max(), false);
    }

    @Test
    public void deletingARowStretchesTheRowBeforeIt() {
        addThreeRows();
        long r2 = stored("R2").getLong("id");
        // Deleting the middle row R2 extends R1's end to day(19), the day before R3 starts, and
        // moves the current flag to R1.
        HrApiResponse<TimelineResultInfo> response = TimelineServiceHelper.deleteTimespan(ENTITY, r2);

        assertTrue(response.isSuccess());
        assertNull(stored("R2"));
        assertSpan("R1", day(-300), day(19), true);
        assertSpan("R3", day(20), max(), false);
        assertEquals(Collections.singletonList(r2), response.getData().getIdsOfDel());
        assertEquals(Collections.singletonList(stored("R1").getLong("id")), response.getData().getIdsOfModify());
    }

    @Test
    public void deletingTwoNeighboursLaterFirstLeavesNoGap() {
        addThreeRows();
        TimelineServiceHelper.createTimespan(ENTITY, row(1001L, "R4", day(40), max()));
        // R3 comes before R2 in the list. R1 must still end at day(39), just before R4, and appear
        // only once in the modified ids.
        HrApiResponse<TimelineResultInfo> response = TimelineServiceHelper.deleteTimespans(ENTITY,
            Arrays.asList(stored("R3").getLong("id"), stored("R2").getLong("id")));

        assertSpan("R1", day(-300), day(39), true);
        assertEquals(Collections.singletonList(stored("R1").getLong("id")), response.getData().getIdsOfModify());
    }

    @Test
    public void aReferencedRowIsNotDeleted() {
        addThreeRows();
        long r2 = stored("R2").getLong("id");
        // A tl_ref row whose tlrows entry points at R2's id through fbasedataid makes R2
        // referenced, so deleting R2 must fail.
        DynamicObject user = new DynamicObject(EntityMetadataCache.getDataEntityType("tl_ref"));
        user.getDynamicObjectCollection("tlrows").addNew().set("fbasedataid", r2);
        SaveServiceHelper.save(new DynamicObject[] {user});

        HrApiResponse<TimelineResultInfo> response = TimelineServiceHelper.deleteTimespan(ENTITY, r2);

        assertFalse(response.isSuccess());
        // The message names the referencing form and field by their display names, after the
        // refused row's id.
        assertEquals(r2 + ": “Timeline user”的字段“Timeline rows”引用了此数据，无法删除。\r\n", response.getErrorMessage());
        assertNotNull(stored("R2"));
        // R1 keeps its old end, so a refused delete changes no neighbouring row.
        assertSpan("R1", day(-300), day(-11), false);
    }

    /**
     * Builds the shared timeline for boid 1001 with three single creates: R1 day(-300)..day(-11),
     * R2 day(-10)..day(19), R3 day(20)..max().
     */
    private static void addThreeRows() {
        TimelineServiceHelper.createTimespan(ENTITY, row(1001L, "R1", day(-300), max()));
        TimelineServiceHelper.createTimespan(ENTITY, row(1001L, "R2", day(-10), max()));
        TimelineServiceHelper.createTimespan(ENTITY, row(1001L, "R3", day(20), max()));
    }

    /**
     * Looks a stored row up by name and checks its start, end and current flag, labelling each
     * failure with the row name.
     */
    private static void assertSpan(String name, Date start, Date end, boolean current) {
        DynamicObject row = stored(name);
        assertEquals(name + " start", start, row.getDate("startdate"));
        assertEquals(name + " end", end, row.getDate("enddate"));
        assertEquals(name + " current", current, row.getBoolean("iscurrentdata"));
    }

    /**
     * Builds an unsaved tl_pair row that stays open to max().
     */
    private static DynamicObject pair(long boid, String name, Date start) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("tl_pair"));
        row.set("boid", boid);
        row.set("name", name);
        row.set("startdate", start);
        row.set("enddate", max());
        return row;
    }

    /**
     * Sorted by start date so that index 0 is always the earliest span, whatever order the query
     * returns.
     */
    private static List<DynamicObject> pairRows(long boid) {
        List<DynamicObject> rows = TimelineServiceHelper.queryTimespanByLogicKey("tl_pair", Collections.singletonList(boid(boid)));
        rows.sort(Comparator.comparing(row -> row.getDate("startdate")));
        return rows;
    }

    /**
     * One logic-key value: a map from field name to value, here for boid only.
     */
    private static Map<String, Object> boid(long value) {
        return Collections.singletonMap("boid", value);
    }

    /**
     * Saves a bos_formmeta row with the given id, number and inheritpath, which is the data the
     * inheritance checks above depend on.
     */
    private static void formMeta(String id, String number, String inheritPath) {
        DynamicObject meta = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_formmeta"));
        meta.set("id", id);
        meta.set("number", number);
        meta.set("inheritpath", inheritPath);
        SaveServiceHelper.save(new DynamicObject[] {meta});
    }
}
