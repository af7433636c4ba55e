/*
 * Tests HisModelInitController, which loads t_hismodel history in two ways. initBo builds whole
 * version chains from rows grouped by the boGroupFields, here "number". The initVersion calls
 * graft extra historical versions onto a business object that already has a current row; the tests
 * run them as validate, then save, then confirm. In these tests the current row's name stays "old"
 * after save and changes only on confirm. Errors come back keyed by row id in
 * getErrorMessageListMap, and isSuccess is false in the cases where some row fails. The last test
 * deletes unconfirmed batches across two entities.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import static kd.hr.hbp.business.domain.HisTestData.ENTITY;
import static kd.hr.hbp.business.domain.HisTestData.date;
import static kd.hr.hbp.business.domain.HisTestData.row;
import static kd.hr.hbp.business.domain.HisTestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.domain.HisTestData;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitBoApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisInitVersionApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitDataAndError;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitDeleteByBatchBo;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitDeleteParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitValidateDataAndError;
import kd.hr.hbp.business.domain.model.newhismodel.init.HisInitVersionValidateDataAndError;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HisModelInitControllerTest {

    private final HisModelInitController controller = HisModelInitController.getInstance();
    /**
     * Reads and writes t_hismodel. Both stored() and the row counts go through it.
     */
    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * A row ready for initialisation, with no bsled. Its name is the number plus the id, e.g.
     * "A2", which later shows which version the current row was copied from.
     */
    private static DynamicObject initRow(long id, String number, java.util.Date bsed) {
        DynamicObject dy = new HRBaseServiceHelper(ENTITY).generateEmptyDynamicObject();
        dy.set("id", id);
        dy.set("number", number);
        dy.set("name", number + id);
        dy.set("bsed", bsed);
        return dy;
    }

    private static DynamicObject versionRow(long id, String number, java.util.Date bsed, java.util.Date bsled) {
        DynamicObject dy = initRow(id, number, bsed);
        dy.set("bsled", bsled);
        return dy;
    }

    private static HisInitBoApiParam boParam(DynamicObject... rows) {
        HisInitBoApiParam param = new HisInitBoApiParam();
        // Rows with the same number form one business object. The LinkedHashSet keeps the field
        // order.
        param.setBoGroupFields(new LinkedHashSet<>(Collections.singletonList("number")));
        param.setDynamicObjects(rows);
        return param;
    }

    private static HisInitVersionApiParam versionParam(DynamicObject... rows) {
        HisInitVersionApiParam param = new HisInitVersionApiParam();
        param.setBoGroupFields(new LinkedHashSet<>(Collections.singletonList("number")));
        param.setDynamicObjects(rows);
        return param;
    }

    private DynamicObject stored(long id) {
        return helper.loadDynamicObject(new QFilter("id", "=", id));
    }

    @Test
    public void initBoValidateGroupsRowsAndReportsBadDates() {
        // Two "A" rows and one "B" row give two groups.
        HrApiResponse<HisInitValidateDataAndError> ok = controller.initBoValidate(boParam(
                initRow(1L, "A", date(2020, 1, 1)), initRow(2L, "A", date(2022, 1, 1)), initRow(3L, "B", date(2021, 6, 1))));
        assertTrue(ok.isSuccess());
        Map<?, List<DynamicObject>> groups = ok.getData().getData();
        assertEquals(2, groups.size());
        assertTrue(groups.values().stream().anyMatch(list -> list.size() == 2 && list.get(0).getLong("id") == 1L));

        DynamicObject withEnd = initRow(2L, "A", date(2022, 1, 1));
        // Row 2 carries an end date, which initBoValidate rejects with one error keyed by 2.
        withEnd.set("bsled", date(2022, 12, 31));
        // Tomorrow in the system time zone. B's earliest version may not start after today, so row
        // 3 gets its own error.
        DynamicObject future = initRow(3L, "B", HRDateTimeUtils.addDays(1, HRDateTimeUtils.getSysTimeZoneToday()));
        HrApiResponse<HisInitValidateDataAndError> bad = controller.initBoValidate(boParam(
                initRow(1L, "A", date(2020, 1, 1)), withEnd, future));
        assertFalse(bad.isSuccess());
        Map<Long, List<String>> errors = bad.getData().getErrorMessageListMap();
        assertEquals(Collections.singletonList("不允许填写失效日期。"), errors.get(2L));
        assertEquals(Collections.singletonList("最早生效版本的生效日期不得晚于当前日期。"), errors.get(3L));
        // Row 1 is valid, so exactly two rows have errors and the whole response fails.
        assertEquals(2, errors.size());
    }

    @Test
    public void initBoSavesVersionChainsAndCurrentRows() {
        // initBo also writes event records, so the entity's event group must be registered before
        // it runs.
        HisTestData.registerEventGroup(ENTITY);
        // Row 2 is passed before row 1 to show that versions are numbered by bsed, not by input
        // order.
        HrApiResponse<HisInitDataAndError> response = controller.initBo(boParam(
                initRow(2L, "A", date(2022, 1, 1)), initRow(1L, "A", date(2020, 1, 1)), initRow(3L, "B", date(2021, 6, 1))));
        assertTrue(response.isSuccess());
        assertEquals(2, response.getData().getData().size());
        // The three version rows plus one current row for each business object (A and B) make five
        // stored rows.
        assertEquals(5, helper.query("id", null).length);

        DynamicObject v1 = stored(1L);
        DynamicObject v2 = stored(2L);
        assertEquals("V0001", v1.getString("hisversion"));
        // V0001 ends on the day before V0002 starts: 2022-01-01 minus one day gives 2021-12-31.
        assertEquals(date(2021, 12, 31), v1.getDate("bsled"));
        // The earlier version gets datastatus "2". The latest gets "1" and an open end of
        // 2999-12-31.
        assertEquals("2", v1.getString("datastatus"));
        assertEquals("V0002", v2.getString("hisversion"));
        assertEquals(date(2999, 12, 31), v2.getDate("bsled"));
        assertEquals("1", v2.getString("datastatus"));
        // Both A versions share this boid, which is also the id of the current row read next.
        long boId = v1.getLong("boid");
        assertEquals(boId, v2.getLong("boid"));

        // The current row copies the latest version: sourcevid 2, name "A2" and bsed 2022.
        // firstbsed keeps the earliest start, 2020, and hisversion is empty.
        DynamicObject current = stored(boId);
        assertTrue(current.getBoolean("iscurrentversion"));
        assertEquals(2L, current.getLong("sourcevid"));
        assertEquals(date(2020, 1, 1), current.getDate("firstbsed"));
        assertEquals(date(2022, 1, 1), current.getDate("bsed"));
        assertEquals("A2", current.getString("name"));
        assertEquals("", current.getString("hisversion"));

        DynamicObject b = stored(3L);
        assertEquals("V0001", b.getString("hisversion"));
        // B has a single version, so its current row is copied from row 3.
        assertEquals(3L, stored(b.getLong("boid")).getLong("sourcevid"));
        // an event trail per business object: its versions and current row
        assertEquals(2, new HRBaseServiceHelper("hrcs_busievent").query("id", new QFilter[]{new QFilter("sourceentity", "=", ENTITY)}).length);
        // The five version events match the five stored rows: three versions and two current rows.
        assertEquals(5, new HRBaseServiceHelper("hrcs_versionevent").query("id", null).length);
    }

    /** Stored BO 100 ("A"): V0001 2018, V0002 2019, current row copied from V0002. */
    private void storedBo() {
        DynamicObject current = row(100L, 100L, true, date(2019, 1, 1), date(2019, 12, 31), "1", "");
        current.set("name", "old");
        // The current row points at V0002 as its source and keeps V0001's start as its first date.
        current.set("sourcevid", 102L);
        current.set("firstbsed", date(2018, 1, 1));
        for (DynamicObject dy : new DynamicObject[]{current,
                row(101L, 100L, false, date(2018, 1, 1), date(2018, 12, 31), "2", "V0001"),
                row(102L, 100L, false, date(2019, 1, 1), date(2019, 12, 31), "2", "V0002")}) {
            // "A" replaces the "NO100" that row() sets, so grafted rows numbered "A" find this
            // business object.
            dy.set("number", "A");
            saved(dy);
        }
    }

    @Test
    public void versionsAreValidatedSavedInDateOrderAndConfirmed() {
        storedBo();
        // given out of date order: the later version first
        DynamicObject later = versionRow(202L, "A", date(2023, 1, 1), date(2999, 12, 31));
        // Both new versions lie after V0002 ends on 2019-12-31, covering 2020 to 2022 and 2023
        // onward, so neither overlaps.
        DynamicObject earlier = versionRow(201L, "A", date(2020, 1, 1), date(2022, 12, 31));

        HrApiResponse<HisInitVersionValidateDataAndError> validated = controller.initVersionValidate(versionParam(later, earlier));
        assertTrue(validated.isSuccess());
        // One group, for business object 100, whose current row comes back in
        // getMapCurrentVersion.
        assertEquals(1, validated.getData().getData().size());
        assertEquals(100L, validated.getData().getMapCurrentVersion().values().iterator().next().getLong("id"));

        HrApiResponse<HisInitVersionValidateDataAndError> saved = controller.initVersionSave(versionParam(later, earlier));
        assertTrue(saved.isSuccess());
        assertEquals(1, saved.getData().getCorrectBoGroupData().size());
        // Numbering continues after the stored V0002 and follows bsed, so 201, passed second,
        // still gets V0003.
        assertEquals("V0003", stored(201L).getString("hisversion"));
        assertEquals("V0004", stored(202L).getString("hisversion"));
        assertEquals(100L, stored(201L).getLong("boid"));
        // Saved versions wait with initstatus "0" until they are confirmed. 201 is not the latest
        // version, so its datastatus is "2".
        assertEquals("0", stored(202L).getString("initstatus"));
        assertEquals("2", stored(201L).getString("datastatus"));
        assertEquals("old", stored(100L).getString("name"));

        HrApiResponse<HisInitVersionValidateDataAndError> confirmed = controller.initVersionConfirm(versionParam(later, earlier));
        assertTrue(confirmed.isSuccess());
        // Confirm moves both grafted rows to initstatus "2" and makes 202, now the latest,
        // datastatus "1". The stored V0002 (102) keeps an empty initstatus.
        assertEquals("2", stored(201L).getString("initstatus"));
        assertEquals("2", stored(202L).getString("initstatus"));
        assertEquals("1", stored(202L).getString("datastatus"));
        assertEquals("", stored(102L).getString("initstatus"));
        DynamicObject current = stored(100L);
        // The current row now copies 202 (name "A202", bsed 2023) but keeps firstbsed 2018 from
        // the earliest version.
        assertEquals("A202", current.getString("name"));
        assertEquals(202L, current.getLong("sourcevid"));
        assertEquals(date(2023, 1, 1), current.getDate("bsed"));
        assertEquals(date(2018, 1, 1), current.getDate("firstbsed"));
        assertTrue(current.getBoolean("iscurrentversion"));
        assertEquals("", current.getString("hisversion"));
        // Three stored rows plus the two grafted ones. Confirm updated the existing current row
        // rather than adding a new one.
        assertEquals(5, helper.query("id", null).length);
    }

    @Test
    public void groupsSharingACurrentVersionAreAllNumbered() {
        storedBo();
        // creator 7 is set on the current row and on both new rows, so creator can serve as the
        // group field.
        DynamicObject current = stored(100L);
        current.set("creator", 7L);
        helper.saveOne(current);
        // each row holds its own copy of the base-data group value, so they form two groups of BO 100
        DynamicObject first = versionRow(201L, "A", date(2016, 1, 1), date(2016, 12, 31));
        DynamicObject second = versionRow(202L, "A", date(2017, 1, 1), date(2017, 12, 31));
        first.set("creator", 7L);
        second.set("creator", 7L);
        HisInitVersionApiParam param = versionParam(first, second);
        param.setBoGroupFields(new LinkedHashSet<>(Collections.singletonList("creator")));

        assertTrue(controller.initVersionSave(param).isSuccess());
        // The rows get the next numbers, V0003 and V0004, although they form two groups of the
        // same business object. The set comparison does not fix which row gets which number.
        assertEquals(new HashSet<>(Arrays.asList("V0003", "V0004")),
                new HashSet<>(Arrays.asList(stored(201L).getString("hisversion"), stored(202L).getString("hisversion"))));
    }

    @Test
    public void versionsThatCannotBeGraftedAreRejected() {
        storedBo();
        // 301's number "Z" matches no current row. 302 starts in 2019, inside V0002's range. 303
        // ends before it starts.
        HrApiResponse<HisInitVersionValidateDataAndError> response = controller.initVersionValidate(versionParam(
                versionRow(301L, "Z", date(2020, 1, 1), null),
                versionRow(302L, "A", date(2019, 6, 1), date(2020, 5, 31)),
                versionRow(303L, "A", date(2021, 1, 1), date(2020, 12, 31))));
        assertFalse(response.isSuccess());
        Map<Long, List<String>> errors = response.getData().getErrorMessageListMap();
        assertEquals(Collections.singletonList("未找到该数据的当前版本，不允许导入历史版本。"), errors.get(301L));
        assertEquals(Collections.singletonList("与已有版本的生效日期范围重叠。"), errors.get(302L));
        assertEquals(Collections.singletonList("生效日期不得晚于失效日期。"), errors.get(303L));

        // nothing was saved for these rows, so confirming them changes nothing
        HrApiResponse<HisInitVersionValidateDataAndError> confirmed = controller.initVersionConfirm(versionParam(
                versionRow(304L, "A", date(2020, 1, 1), date(2020, 12, 31))));
        // Row 304 was never saved, so confirm fails with an error keyed by 304 and the current row
        // keeps the name "old".
        assertFalse(confirmed.isSuccess());
        assertEquals(Collections.singletonList("该版本数据尚未保存，不允许确认。"), confirmed.getData().getErrorMessageListMap().get(304L));
        assertEquals("old", stored(100L).getString("name"));
    }

    @Test
    public void deleteByBatchDeletesUnfinishedBatchesOfEachEntity() {
        for (String entity : new String[]{ENTITY, "t_hismodel_b"}) {
            HRBaseServiceHelper entityHelper = new HRBaseServiceHelper(entity);
            // Each pair is {id, 0 for the current row or 1 for a version}. Each entity gets
            // current row 100 and version 101, all with initstatus "0"; the batch is 10 in
            // t_hismodel and 20 in t_hismodel_b.
            for (long[] r : new long[][]{{100L, 0L}, {101L, 1L}}) {
                DynamicObject dy = entityHelper.generateEmptyDynamicObject();
                dy.set("id", r[0]);
                dy.set("boid", 100L);
                dy.set("iscurrentversion", r[1] == 0L);
                dy.set("bsed", date(2020, 1, 1));
                dy.set("initstatus", "0");
                dy.set("initbatch", ENTITY.equals(entity) ? 10L : 20L);
                entityHelper.saveOne(dy);
            }
        }
        HisInitDeleteParamBo first = new HisInitDeleteParamBo();
        first.setEntityNumber(ENTITY);
        first.setInitBatch(Collections.singletonList(10L));
        HisInitDeleteParamBo second = new HisInitDeleteParamBo();
        second.setEntityNumber("t_hismodel_b");
        second.setInitBatch(Collections.singletonList(20L));
        HisInitDeleteByBatchBo bo = new HisInitDeleteByBatchBo();
        bo.setHisInitDeleteParamBoList(Arrays.asList(first, second));

        HrApiResponse response = controller.HisInitDeleteByBatch(bo);

        assertTrue(response.isSuccess());
        // One message per entity, batch and business object, in the order of the parameter list.
        assertEquals(Arrays.asList("实体：t_hismodel的批次：[10] boId：100删除成功", "实体：t_hismodel_b的批次：[20] boId：100删除成功"),
                response.getData());
        // Both the current row and the version are gone from each entity.
        assertEquals(0, helper.query("id", null).length);
        assertEquals(0, new HRBaseServiceHelper("t_hismodel_b").query("id", null).length);
        assertNull(response.getErrorMessage());
    }
}
