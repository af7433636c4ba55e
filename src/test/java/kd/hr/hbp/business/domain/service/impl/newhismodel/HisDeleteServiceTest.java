/*
 * Tests the deletion paths of HisModelController on ENTITY rows: deleteBo by boid list, with its
 * cleanup of the event trail, and the two init-batch modes deleteBoByInitBatch and
 * deleteBoByInitBatchAndBoid. Fixtures are built with HisTestData rows. initRow tags each row with
 * a batch and an unfinished initstatus, and trail saves a non-data event linking rows to an event.
 * Each batch test checks the controller's messages and counts the rows left in ENTITY. The batch
 * modes delete a boid's rows only when the requested batches form its unfinished leading run; a
 * gap, a finished row or an unrequested earlier batch blocks deletion.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import static kd.hr.hbp.business.domain.HisTestData.ENTITY;
import static kd.hr.hbp.business.domain.HisTestData.date;
import static kd.hr.hbp.business.domain.HisTestData.row;
import static kd.hr.hbp.business.domain.HisTestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;

import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.domain.HisTestData;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisDelVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisDelVersionBO;
import kd.hr.hbp.business.domain.util.HisModelNonEventUtil;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisDeleteServiceTest {

    /**
     * Used only to count and read the rows of ENTITY left after each delete.
     */
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    @Test
    public void deleteBoRemovesTheBoRowsAndTheirEventTrailOnly() {
        // The event group is registered first because trail saves events through it.
        HisTestData.registerEventGroup(ENTITY);
        // Boid 100 has a current row and versions v1 and v2. Boids 200 and 300 each have only a
        // current row, and boid 300 has no event trail.
        DynamicObject current = saved(row(100L, 100L, true, date(2021, 1, 1), date(2999, 12, 31), "1", ""));
        DynamicObject v1 = saved(row(101L, 100L, false, date(2020, 1, 1), date(2020, 12, 31), "2", "V0001"));
        DynamicObject v2 = saved(row(102L, 100L, false, date(2021, 1, 1), date(2999, 12, 31), "1", "V0002"));
        DynamicObject other = saved(row(200L, 200L, true, date(2021, 1, 1), date(2999, 12, 31), "1", ""));
        saved(row(300L, 300L, true, date(2021, 1, 1), date(2999, 12, 31), "1", ""));
        // event A touches boid 100 only, event B touches 100 and 200
        long eventA = trail(new DynamicObject[]{v1}, v1);
        // Event A links only v1, and event B links v2 and boid 200's row. Deleting boid 100
        // therefore empties event A but leaves event B with one row.
        long eventB = trail(new DynamicObject[]{v2, other}, v2, other);

        HisBaseBo bo = new HisBaseBo();
        bo.setEntityNumber(ENTITY);
        bo.setBoIdList(Arrays.asList(100L, 300L));
        // Deletes boids 100 and 300. Boid 300 checks that a boid without any events is also
        // removed.
        HisModelController.getInstance().deleteBo(bo);

        DynamicObject[] rest = helper.query("boid", null);
        assertEquals(1, rest.length);
        assertEquals(200L, rest[0].getLong("boid"));
        // Business-event and version-event rows survive only for boid 200, whose row id is also
        // 200.
        DynamicObject[] busiEvents = new HRBaseServiceHelper("hrcs_busievent").query("boid,event", null);
        assertEquals(1, busiEvents.length);
        assertEquals(200L, busiEvents[0].getLong("boid"));
        DynamicObject[] versionEvents = new HRBaseServiceHelper("hrcs_versionevent").query("vid", null);
        assertEquals(1, versionEvents.length);
        assertEquals(200L, versionEvents[0].getLong("vid"));
        // Event A is gone, since all its rows were deleted. Event B stays because it still refers
        // to boid 200.
        DynamicObject[] events = new HRBaseServiceHelper("hrcs_event").query("id", null);
        assertEquals(1, events.length);
        assertEquals(eventB, events[0].getLong("id"));
        // Makes sure the survivor check above cannot pass by mistaking event A for event B.
        assertTrue(eventA != eventB);
    }

    @Test
    public void deleteBoWithoutBoidsIsRefused() {
        HisBaseBo bo = new HisBaseBo();
        bo.setEntityNumber(ENTITY);
        bo.setBoIdList(Collections.emptyList());
        // An empty boid list must raise KDBizException with this exact message; fail() catches a
        // call that returns normally.
        try {
            HisModelController.getInstance().deleteBo(bo);
            fail();
        } catch (KDBizException e) {
            assertEquals("boid数据为空", e.getMessage());
        }
    }

    @Test
    public void leadingUnfinishedBatchesAreDeletedAndALaterBatchAloneIsNot() {
        initRows();
        // Asking for batch 11 alone leaves the earlier unfinished batch 10 in front of it, so boid
        // 100 is reported as not continuous and all three rows stay.
        List<String> notContinuous = HisModelController.getInstance().deleteBoByInitBatch(param(11L));
        assertEquals(Collections.singletonList("实体：t_hismodel boId：100的批次不连续，无法删除，请调整"), notContinuous);
        assertEquals(3, helper.query("id", null).length);

        // Batches 10 and 11 together cover all of boid 100's unfinished rows, so all three are
        // deleted and the message lists both batches.
        List<String> deleted = HisModelController.getInstance().deleteBoByInitBatch(param(10L, 11L));
        assertEquals(Collections.singletonList("实体：t_hismodel的批次：[10, 11] boId：100删除成功"), deleted);
        assertEquals(0, helper.query("id", null).length);
    }

    @Test
    public void batchAndBoidVariantDeletesTheSameRows() {
        initRows();
        HisDelVersionBO group = new HisDelVersionBO();
        group.setBoIds(new HashSet<>(Collections.singletonList(100L)));
        group.setInitBatchs(new HashSet<>(Arrays.asList(10L, 11L)));
        HisDelVersionApiParam param = new HisDelVersionApiParam();
        param.setEntityNumber(ENTITY);
        param.setHisDelVersionBOs(new HashSet<>(Collections.singletonList(group)));

        // The group form names boid 100 and batches 10 and 11 explicitly, and the result is the
        // same deletion and message as the batch-only call.
        List<String> messages = HisModelController.getInstance().deleteBoByInitBatchAndBoid(param);

        assertEquals(Collections.singletonList("实体：t_hismodel的批次：[10, 11] boId：100删除成功"), messages);
        assertEquals(0, helper.query("id", null).length);
    }

    @Test
    public void aLaterUnrequestedBatchIsKeptByBothBatchModes() {
        initRows();
        // Row 103 sits in batch 12, after the requested batches, and must survive both modes.
        initRow(row(103L, 100L, false, date(2022, 1, 1), date(2999, 12, 31), "0", "V0003"), 12L);
        HisModelController.getInstance().deleteBoByInitBatch(param(10L, 11L));
        assertEquals(1, helper.query("id", null).length);
        assertEquals(103L, helper.query("id", null)[0].getLong("id"));

        // The store is emptied and reseeded so the second mode starts from exactly the same rows
        // as the first.
        MemoryStore.clear();
        initRows();
        initRow(row(103L, 100L, false, date(2022, 1, 1), date(2999, 12, 31), "0", "V0003"), 12L);
        HisDelVersionApiParam param = new HisDelVersionApiParam();
        param.setEntityNumber(ENTITY);
        param.setHisDelVersionBOs(Collections.singleton(group(Collections.singleton(100L), 10L, 11L)));
        HisModelController.getInstance().deleteBoByInitBatchAndBoid(param);
        assertEquals(1, helper.query("id", null).length);
        assertEquals(103L, helper.query("id", null)[0].getLong("id"));
    }

    @Test
    public void deleteGroupsAreEqualOnlyWithTheSameBoidsAndBatches() {
        HisDelVersionBO wide = group(new HashSet<>(Arrays.asList(1L, 2L)), 9L);
        HisDelVersionBO narrow = group(Collections.singleton(1L), 9L);
        // Groups with different boid sets are unequal in both directions. The same sets built in
        // another order are equal.
        assertFalse(wide.equals(narrow) || narrow.equals(wide));
        assertEquals(wide, group(new HashSet<>(Arrays.asList(2L, 1L)), 9L));
    }

    @Test
    public void aFinishedRowStopsTheScanSoLaterBatchesAreNotLeading() {
        initRows();
        DynamicObject first = helper.queryOne("id,initstatus", new QFilter("id", "=", 101L));
        // Marks row 101, the only row of batch 10, as finished ("2"). The check expects a message
        // naming batch 10 as finished and all three rows kept.
        first.set("initstatus", "2");
        helper.saveOne(first);

        List<String> messages = HisModelController.getInstance().deleteBoByInitBatch(param(10L, 11L));

        assertTrue(messages.get(0), messages.get(0).contains("boid：100的批次：10已完成"));
        assertEquals(3, helper.query("id", null).length);
    }

    /**
     * Maps each version's id to a one-element list holding its relation-to-event map, saves the
     * non-data event for the given rows, and returns the new event's id.
     */
    private long trail(DynamicObject[] objects, DynamicObject... versions) {
        Map<Object, Object> effectRelMap = new HashMap<>();
        for (DynamicObject version : versions) {
            effectRelMap.put(version.getLong("id"), Collections.singletonList(HisModelNonEventUtil.getRelToEventMap(version)));
        }
        return (Long) HisModelNonEventUtil.saveNonDatasEvent(ENTITY, objects, effectRelMap).get("eventId");
    }

    /** boid 100: V0001 2020 in batch 10, V0002 2021 and the current row in batch 11, all unfinished. */
    private void initRows() {
        initRow(row(101L, 100L, false, date(2020, 1, 1), date(2020, 12, 31), "2", "V0001"), 10L);
        initRow(row(102L, 100L, false, date(2021, 1, 1), date(2999, 12, 31), "1", "V0002"), 11L);
        initRow(row(100L, 100L, true, date(2021, 1, 1), date(2999, 12, 31), "1", ""), 11L);
    }

    /**
     * Sets the batch and initstatus "0" before saving; the batch deletes treat "0" as unfinished.
     */
    private void initRow(DynamicObject dy, long batch) {
        dy.set("initbatch", batch);
        dy.set("initstatus", "0");
        saved(dy);
    }

    private static HisDelVersionBO group(Set<Long> boIds, Long... batches) {
        HisDelVersionBO group = new HisDelVersionBO();
        group.setBoIds(boIds);
        group.setInitBatchs(new HashSet<>(Arrays.asList(batches)));
        return group;
    }

    /**
     * Carries batches only, without boids, which is the input deleteBoByInitBatch expects.
     */
    private HisDelVersionApiParam param(Long... batches) {
        HisDelVersionApiParam param = new HisDelVersionApiParam();
        param.setEntityNumber(ENTITY);
        param.setInitBatchs(new HashSet<>(Arrays.asList(batches)));
        return param;
    }
}
