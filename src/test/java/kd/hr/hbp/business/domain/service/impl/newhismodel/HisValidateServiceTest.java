/*
 * Calls HisValidateService directly, without the controller. The tests cover date normalisation,
 * refusals for bad ranges and personalisation, overlap of temporary versions, and a repeated entry
 * boid. Each refusal is a KDBizException whose message must match exactly. assertRefused wraps
 * validateEffVersion for that check, and param builds a one-row HisVersionParamBo of the shared
 * entity. MemoryStore is cleared before each test, so only rows saved inside that test exist.
 */
package kd.hr.hbp.business.domain.service.impl.newhismodel;

import static kd.hr.hbp.business.domain.HisTestData.ENTITY;
import static kd.hr.hbp.business.domain.HisTestData.date;
import static kd.hr.hbp.business.domain.HisTestData.row;
import static kd.hr.hbp.business.domain.HisTestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Calendar;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisValidateServiceTest {

    private final HisValidateService service = HisValidateService.getInstance();

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    @Test
    public void effVersionDatesAreCutToTheDayAndAnOpenEndBecomes2999() {
        // A bsed of 2020-06-01 13:00 and no bsled: validateEffVersion changes the row in place,
        // cutting bsed to midnight and filling the open end with 2999-12-31.
        Calendar withTime = Calendar.getInstance();
        withTime.setTime(date(2020, 6, 1));
        withTime.set(Calendar.HOUR_OF_DAY, 13);
        DynamicObject dy = row(0L, 100L, false, withTime.getTime(), null, "", "");

        service.validateEffVersion(param(dy));

        assertEquals(date(2020, 6, 1), dy.getDate("bsed"));
        assertEquals(date(2999, 12, 31), dy.getDate("bsled"));
    }

    @Test
    public void badRangesAndPendingPersonalDataAreRefused() {
        // Three refusals: bsed one day after bsled, a missing bsed, and personal data type 1 on a
        // row that starts in 2998.
        assertRefused(param(row(0L, 100L, false, date(2021, 1, 2), date(2021, 1, 1), "", "")), "生效日期不得晚于失效日期。");
        assertRefused(param(row(0L, 100L, false, null, null, "", "")), "业务数据生效时间不允许为空。");
        HisVersionParamBo personal = param(row(0L, 100L, false, date(2998, 1, 1), null, "", ""));
        personal.setPersonalDataType(1);
        assertRefused(personal, "待生效数据不允许个性化设置。");
    }

    @Test
    public void aTempVersionOverlappingAStoredTempVersionIsRefused() {
        // Stored for boid 100: a current row from 2020 and a history row V0002 with status -1
        // covering all of 2022.
        saved(row(100L, 100L, true, date(2020, 1, 1), date(2999, 12, 31), "1", ""));
        saved(row(101L, 100L, false, date(2022, 1, 1), date(2022, 12, 31), "-1", "V0002"));
        // A new row from 2022-06-01 with an open end overlaps 2022-01-01~2022-12-31; the expected
        // message already shows 2999-12-31 as its end, so the open end is filled before the
        // overlap check.
        HisVersionParamBo param = param(row(0L, 100L, false, date(2022, 6, 1), null, "", ""));
        param.setNeedValidateDate(true);
        try {
            service.validateAndProcessTempVersion(param, new HRBaseServiceHelper(ENTITY));
            fail();
        } catch (KDBizException e) {
            assertEquals("暂存版本的生/失效日期2022-06-01~2999-12-31与2022-01-01~2022-12-31重叠，请修改。", e.getMessage());
        }
        // Starting 2023-01-01 clears the stored range, so the call passes and marks the new row
        // with status -1.
        HisVersionParamBo apart = param(row(0L, 100L, false, date(2023, 1, 1), null, "", ""));
        apart.setNeedValidateDate(true);
        service.validateAndProcessTempVersion(apart, new HRBaseServiceHelper(ENTITY));
        assertEquals("-1", apart.getHisDyns()[0].getString("datastatus"));
    }

    @Test
    public void aCopiedEntryBoidIsRefusedOnSave() {
        // entryboid 7 appears on two entry rows and 0 on the other two; the test requires only
        // that saveValidate refuses the object with the message naming entryboid.
        DynamicObject dy = new HRBaseServiceHelper("t_hisentry").generateEmptyDynamicObject();
        for (long entryBoid : new long[]{7L, 0L, 0L, 7L}) {
            DynamicObject entryRow = dy.getDynamicObjectCollection("entryentity").addNew();
            entryRow.set("entryboid", entryBoid);
        }
        try {
            service.saveValidate(new DynamicObject[]{dy});
            fail();
        } catch (KDBizException e) {
            assertEquals("单据体中的“entryboid”字段不允许复制，请清空该字段值。", e.getMessage());
        }
    }

    private static HisVersionParamBo param(DynamicObject dy) {
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(ENTITY);
        param.setHisDyns(new DynamicObject[]{dy});
        return param;
    }

    /**
     * Fails the test unless validateEffVersion throws KDBizException with exactly the given
     * message.
     */
    private void assertRefused(HisVersionParamBo param, String message) {
        try {
            service.validateEffVersion(param);
            fail();
        } catch (KDBizException e) {
            assertEquals(message, e.getMessage());
        }
    }
}
