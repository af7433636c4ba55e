/*
 * Exercises line-time versioning through HisModelController: single and batch changes, attachment
 * copying, disabling and enabling, and the dry-run calculation hisVersionSaveCalc. The assertions
 * treat the state written by storeOpenBo as one history version of boid 100 from 2020-01-01 plus
 * current row 100. Tests send rows built by row, bRow or newBRow and read the result back through
 * versions(), which sorts history rows by hisversion. A second entity, t_hismodel_b, is used where
 * a test needs an entity with or without a registered event group. Failing calls are checked to
 * leave stored rows untouched.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import static kd.hr.hbp.business.domain.HisTestData.ENTITY;
import static kd.hr.hbp.business.domain.HisTestData.date;
import static kd.hr.hbp.business.domain.HisTestData.row;
import static kd.hr.hbp.business.domain.HisTestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.hr.hbp.business.application.impl.newhismodel.HisModelController;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.domain.HisTestData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.BatchVersionChangeRespData;
import kd.hr.hbp.business.domain.model.newhismodel.HisBaseBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamListBo;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiParam;
import kd.hr.hbp.business.domain.model.newhismodel.calc.api.HisVersionCalcApiResult;
import kd.hr.hbp.business.domain.model.newhismodel.enable.HisEnableParamBo;
import kd.hr.hbp.business.domain.service.impl.newhismodel.calc.HisVersionCalcApiService;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class HisVersionChangeServiceTest {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    /**
     * Open end written when a row has no bsled; new versions ending open are compared with it.
     */
    private final Date date2999 = HisEffDateCommonService.getInstance().getDate2999(null);

    @Before
    public void setUp() {
        HisTestData.storeOpenBo();
    }

    /**
     * Sends a single-row change for boid 100 with id 0 and empty status and version; a null bsled
     * leaves the end open.
     */
    private HisResponse<VersionChangeRespData> change(Date bsed, Date bsled, String name) {
        DynamicObject row = row(0L, 100L, false, bsed, bsled, "", "");
        row.set("name", name);
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(ENTITY);
        param.setHisDyns(new DynamicObject[] {row});
        return HisModelController.getInstance().hisVersionChange(param);
    }

    private DynamicObject[] versions() {
        // Also reads sourcevid and name, so versions can be matched with the current row and with
        // the names sent.
        DynamicObject[] versions = helper.query("id,hisversion,bsed,bsled,datastatus,name,sourcevid", new QFilter[] {
            new QFilter("boid", "=", 100L), new QFilter("iscurrentversion", "=", false)});
        Arrays.sort(versions, Comparator.comparing(v -> v.getString("hisversion")));
        return versions;
    }

    @Test
    public void aLaterVersionEndsTheOldOneAndBecomesTheCurrentRow() {
        // A change from 2023-01-01 to the seeded version that starts in 2020.
        HisResponse<VersionChangeRespData> response = change(date(2023, 1, 1), null, "B");

        assertTrue(response.getErrorMessage(), response.isSuccess());
        assertNotNull(response.getData().getEventId());
        DynamicObject[] versions = versions();
        assertEquals(2, versions.length);
        // The old version is cut to the day before the new bsed, 2023-01-01 minus one day giving
        // 2022-12-31, and takes status 2; the new V0002 gets the open end and status 1.
        assertEquals(date(2022, 12, 31), versions[0].getDate("bsled"));
        assertEquals("2", versions[0].getString("datastatus"));
        assertEquals("V0002", versions[1].getString("hisversion"));
        assertEquals(date(2023, 1, 1), versions[1].getDate("bsed"));
        assertEquals(date2999, versions[1].getDate("bsled"));
        assertEquals("1", versions[1].getString("datastatus"));
        // The current row carries the new name, points at V0002 through sourcevid, keeps the first
        // version's firstbsed and has an empty hisversion.
        DynamicObject current = helper.loadDynamicObject(new QFilter("id", "=", 100L));
        assertEquals("B", current.getString("name"));
        assertEquals(versions[1].getLong("id"), current.getLong("sourcevid"));
        assertEquals(date(2020, 1, 1), current.getDate("firstbsed"));
        assertEquals("", current.getString("hisversion"));

        // A bounded change, 2021-01-01 to 2021-06-30, inside the span of V0001 splits it into
        // pieces.
        HisResponse<VersionChangeRespData> split = change(date(2021, 1, 1), date(2021, 6, 30), "C");
        assertTrue(split.isSuccess());
        DynamicObject[] after = versions();
        // Sorted: V0001 cut to 2020-12-31, V0002 from 2023, the new version named C, and a fourth
        // version carrying the old empty name from 2021-07-01 to 2022-12-31, which fills the gap
        // up to V0002.
        assertEquals(4, after.length);
        assertEquals(date(2020, 12, 31), after[0].getDate("bsled"));
        assertEquals(date(2021, 1, 1), after[2].getDate("bsed"));
        assertEquals("C", after[2].getString("name"));
        assertEquals(date(2021, 7, 1), after[3].getDate("bsed"));
        assertEquals(date(2022, 12, 31), after[3].getDate("bsled"));
        assertEquals("", after[3].getString("name"));
    }

    @Test
    public void theNewVersionAndTheCurrentRowTakeTheRecordsAttachmentsUnlessSwitchedOff() {
        // One attachment is uploaded to record 100 in attachmentpanel before the change.
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("uid", "u1");
        attachment.put("name", "a.txt");
        attachment.put("size", 3);
        attachment.put("url", "/f/a");
        AttachmentServiceHelper.upload(ENTITY, 100L, "attachmentpanel", Collections.singletonList(attachment));
        DynamicObject row = row(0L, 100L, false, date(2023, 1, 1), null, "", "");
        HisVersionParamBo param = param(ENTITY, row);

        assertTrue(HisModelController.getInstance().hisVersionChange(param).isSuccess());

        // The call writes the new version's id into the sent row; that version gets its own copy
        // of the attachment, with the same file name but a new uid, and record 100 keeps its
        // original.
        List<Map<String, Object>> copied = AttachmentServiceHelper.getAttachments(ENTITY, row.getLong("id"), "attachmentpanel");
        assertEquals(1, copied.size());
        assertEquals("a.txt", copied.get(0).get("name"));
        assertFalse("u1".equals(copied.get(0).get("uid")));
        assertEquals("a.txt", AttachmentServiceHelper.getAttachments(ENTITY, 100L, "attachmentpanel").get(0).get("name"));

        DynamicObject later = row(0L, 100L, false, date(2024, 1, 1), null, "", "");
        HisVersionParamBo withoutAttachments = param(ENTITY, later);
        // With attachment processing switched off, the next version from 2024-01-01 gets no
        // attachments.
        withoutAttachments.setNeedProcessAttachment(false);
        assertTrue(HisModelController.getInstance().hisVersionChange(withoutAttachments).isSuccess());
        assertTrue(AttachmentServiceHelper.getAttachments(ENTITY, later.getLong("id"), "attachmentpanel").isEmpty());
    }

    @Test
    public void oneCallChangesOneBusinessObjectAndStartsAnother() {
        // boid 0 makes the second row a new business object, sent in the same call as a change to
        // boid 100.
        DynamicObject newBo = row(0L, 0L, false, date(2024, 1, 1), null, "", "");
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(ENTITY);
        param.setHisDyns(new DynamicObject[] {row(0L, 100L, false, date(2023, 1, 1), null, "", ""), newBo});

        HisResponse<VersionChangeRespData> response = HisModelController.getInstance().hisVersionChange(param);

        assertTrue(response.getErrorMessage(), response.isSuccess());
        // boid 100 gains one version; for the new object the call writes boid, id and V0001 back
        // into the sent row, and its current row points at that id.
        assertEquals(2, versions().length);
        long newBoId = newBo.getLong("boid");
        DynamicObject newCurrent = helper.loadDynamicObject(new QFilter("id", "=", newBoId));
        assertEquals(newBo.getLong("id"), newCurrent.getLong("sourcevid"));
        assertEquals("V0001", newBo.getString("hisversion"));
        // The response counts five new rows, more than the two rows sent.
        assertEquals(5, response.getData().getNewDynamicObjects().length);
    }

    @Test
    public void withoutAnEventGroupTheChangeFailsAndNothingIsSaved() {
        // t_hismodel_b holds history version 201 and current row 200 for boid 200, but no event
        // group is registered for it in this test.
        saved(bRow(201L, false));
        saved(bRow(200L, true));

        HisResponse<VersionChangeRespData> response = HisModelController.getInstance().hisVersionChange(
            param("t_hismodel_b", newBRow(date(2024, 1, 1), null)));

        // The change fails, and the stored rows keep their count and the status of version 201.
        assertFalse(response.isSuccess());
        assertEquals(2, new HRBaseServiceHelper("t_hismodel_b").query("id", null).length);
        assertEquals("1", new HRBaseServiceHelper("t_hismodel_b").loadDynamicObject(new QFilter("id", "=", 201L)).getString("datastatus"));
    }

    @Test
    public void aRowThatEndsBeforeItStartsIsRefusedAndNothingIsSaved() {
        // bsed 2023-01-01 after bsled 2022-01-01 is refused with the range message; one history
        // version and two rows in all remain stored.
        HisResponse<VersionChangeRespData> response = change(date(2023, 1, 1), date(2022, 1, 1), "B");

        assertFalse(response.isSuccess());
        assertEquals("生效日期不得晚于失效日期。", response.getErrorMessage());
        assertEquals(1, versions().length);
        assertEquals(2, helper.query("id", null).length);
    }

    @Test
    public void aBatchWithAnInvalidElementSavesNothingWhenAtomic() {
        // Unlike the test above, t_hismodel_b now has an event group, so only the bad range can
        // make the batch fail.
        HisTestData.registerEventGroup("t_hismodel_b");
        saved(bRow(201L, false));
        saved(bRow(200L, true));
        HisVersionParamListBo batch = new HisVersionParamListBo();
        // Atomic: one invalid element rejects the whole list.
        batch.setAtomicTrans(true);
        batch.setListHisVersionParamBo(Arrays.asList(param(ENTITY, row(0L, 100L, false, date(2023, 1, 1), null, "", "")),
            param("t_hismodel_b", newBRow(date(2024, 1, 1), date(2023, 1, 1)))));

        // The second element ends before it starts, so the valid change to boid 100 is not saved
        // either.
        HisResponse<BatchVersionChangeRespData> failed = HisModelController.getInstance().batchHisVersionChange(batch);
        assertFalse(failed.isSuccess());
        assertEquals(1, versions().length);

        // The same batch with a valid second element is saved in full.
        batch.setListHisVersionParamBo(Arrays.asList(param(ENTITY, row(0L, 100L, false, date(2023, 1, 1), null, "", "")),
            param("t_hismodel_b", newBRow(date(2024, 1, 1), null))));
        HisResponse<BatchVersionChangeRespData> saved = HisModelController.getInstance().batchHisVersionChange(batch);
        assertTrue(saved.getErrorMessage(), saved.isSuccess());
        assertEquals(2, versions().length);
        // Each entity gains one history row, and the single batch event id is repeated on both
        // per-element results.
        assertEquals(2, new HRBaseServiceHelper("t_hismodel_b").query("id", new QFilter[] {new QFilter("iscurrentversion", "=", false)}).length);
        Long eventId = saved.getData().getEventId();
        assertEquals(eventId, saved.getData().getVersionChangeRespDataList().get(0).getEventId());
        assertEquals(eventId, saved.getData().getVersionChangeRespDataList().get(1).getEventId());
    }

    @Test
    public void disablingFromTodayAddsADisabledVersionAndEnablingAgainRestoresIt() {
        // No setDisabled call comes before the first disableOrEnableBo, and the assertions expect
        // that call to disable boid 100 from today.
        HisEnableParamBo enableParam = new HisEnableParamBo();
        HisBaseBo hisBaseBo = new HisBaseBo();
        hisBaseBo.setEntityNumber(ENTITY);
        hisBaseBo.setBoIdList(Arrays.asList(100L));
        enableParam.setHisBaseBo(hisBaseBo);
        enableParam.setEffectDate(new Date());

        HisModelController.getInstance().disableOrEnableBo(enableParam);
        DynamicObject current = helper.loadDynamicObject(new QFilter("id", "=", 100L));
        assertEquals("0", current.getString("enable"));
        // The disabled version starts on today truncated to midnight and sorts after V0001.
        assertEquals(HRDateTimeUtils.truncateDate(new Date()), versions()[1].getDate("bsed"));

        // The same parameters with disabled false enable the record again.
        enableParam.setDisabled(false);
        HisModelController.getInstance().disableOrEnableBo(enableParam);
        assertEquals("1", helper.loadDynamicObject(new QFilter("id", "=", 100L)).getString("enable"));
    }

    @Test
    public void theDryRunListsTheCutAndNewPiecesAndSavesNothing() {
        // Boid 200 has one stored version covering 2020; the dry run places a change for
        // 2020-06-01 to 2020-06-30 inside it.
        saved(row(102L, 200L, false, date(2020, 1, 1), date(2020, 12, 31), "2", "V0001"));
        DynamicObject row = row(0L, 200L, false, date(2020, 6, 1), date(2020, 6, 30), "", "");
        HisVersionCalcApiParam param = new HisVersionCalcApiParam();
        param.setDynamicObject(row);

        HrApiResponse<HisVersionCalcApiResult> response = HisModelController.getInstance().hisVersionSaveCalc(param);

        assertTrue(response.getErrorMessage(), response.isSuccess());
        Map<String, List<DynamicObject>> data = response.getData().getHisVersionCalcData();
        // Under update the stored version is cut to 2020-05-31; add holds two pieces, the second
        // being the tail from 2020-07-01; delete is empty.
        assertEquals(date(2020, 5, 31), data.get("update").get(0).getDate("bsled"));
        assertEquals(2, data.get("add").size());
        assertEquals(date(2020, 7, 1), data.get("add").get(1).getDate("bsed"));
        assertTrue(data.get("delete").isEmpty());
        // Nothing is stored: version 102 still ends on 2020-12-31, and the row count stays at
        // three, the seeded two plus 102.
        assertEquals(date(2020, 12, 31), helper.loadDynamicObject(new QFilter("id", "=", 102L)).getDate("bsled"));
        assertEquals(3, helper.query("id", null).length);

        // A second stored version 103 from 2021, and a dry run that moves it to 2021-03-01 with an
        // open end; the calculation reports failure.
        saved(row(103L, 200L, false, date(2021, 1, 1), date2999, "1", "V0002"));
        param.setDynamicObject(row(103L, 200L, false, date(2021, 3, 1), null, "", "V0002"));
        assertFalse(HisModelController.getInstance().hisVersionSaveCalc(param).isSuccess());
    }

    @Test
    public void theDryRunListsAMovedStoredVersionAsUpdated() {
        HisVersionCalcApiParam param = new HisVersionCalcApiParam();
        // Moves seeded V0001 (id 101) of boid 100 to start on 2019-01-01.
        param.setDynamicObject(row(101L, 100L, false, date(2019, 1, 1), null, "", "V0001"));

        Map<String, List<DynamicObject>> data = HisModelController.getInstance().hisVersionSaveCalc(param).getData().getHisVersionCalcData();

        // A shifted stored version is listed under update by its id, and nothing is added.
        assertEquals(101L, data.get("update").get(0).getLong("id"));
        assertTrue(data.get("add").isEmpty());
    }

    private static HisVersionParamBo param(String entity, DynamicObject row) {
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(entity);
        param.setHisDyns(new DynamicObject[] {row});
        return param;
    }

    /**
     * A t_hismodel_b row for boid 200 from 2020-01-01 to the 2999 end with status 1; a history row
     * gets V0001 and a current row an empty hisversion.
     */
    private static DynamicObject bRow(long id, boolean current) {
        DynamicObject row = new HRBaseServiceHelper("t_hismodel_b").generateEmptyDynamicObject();
        row.set("id", id);
        row.set("boid", 200L);
        row.set("iscurrentversion", current);
        row.set("bsed", date(2020, 1, 1));
        row.set("bsled", HisEffDateCommonService.getInstance().getDate2999(null));
        row.set("datastatus", "1");
        row.set("hisversion", current ? "" : "V0001");
        return row;
    }

    /**
     * Starts from bRow with id 0 and then clears hisversion, so the row is sent as a new version
     * with the given dates; a null bsled leaves the end open.
     */
    private static DynamicObject newBRow(Date bsed, Date bsled) {
        DynamicObject row = bRow(0L, false);
        row.set("hisversion", "");
        row.set("bsed", bsed);
        row.set("bsled", bsled);
        return row;
    }
}
