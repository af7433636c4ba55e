package kd.hr.hbp.business.domain.service.impl.newhismodel.hisversion;

import static kd.hr.hbp.business.domain.HisTestData.ENTITY;
import static kd.hr.hbp.business.domain.HisTestData.date;
import static kd.hr.hbp.business.domain.HisTestData.row;
import static kd.hr.hbp.business.domain.HisTestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionReviseResultBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.revise.HisReviseRecordParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.revise.HisReviseRecordReturnParamBo;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.api.HrApiResponse;

public class HisVersionReviseServiceTest {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    @Before
    public void setUp() {
        MemoryStore.clear();
        DynamicObject v1 = row(101L, 100L, false, date(2020, 1, 1), date(2999, 12, 31), "1", "V0001");
        v1.set("name", "A");
        saved(v1);
        DynamicObject current = row(100L, 100L, true, date(2020, 1, 1), date(2999, 12, 31), "1", "");
        current.set("name", "A");
        current.set("sourcevid", 101L);
        saved(current);
    }

    @Test
    public void revisingTheEffectingVersionChangesItAndTheCurrentRowButNotTheDates() {
        // the revise row also carries other dates, which must not be taken over
        DynamicObject revise = row(101L, 100L, false, date(2022, 1, 1), date(2022, 12, 31), "1", "V0001");
        revise.set("name", "B");
        DynamicObject missing = row(999L, 100L, false, date(2020, 1, 1), date(2999, 12, 31), "1", "V0009");
        HisVersionReviseParamBo param = new HisVersionReviseParamBo();
        param.setEntityNumber(ENTITY);
        param.setReviseDys(new DynamicObject[] {revise, missing});

        HrApiResponse<HisVersionReviseResultBo> response = HisVersionReviseService.getInstance().reviseVersionApi(param);

        assertTrue(response.isSuccess());
        HisVersionReviseResultBo result = response.getData();
        assertEquals(Long.valueOf(1L), result.getSuccessCount());
        assertEquals(Long.valueOf(1L), result.getFailtCount());
        assertEquals(Long.valueOf(999L), result.getFailDataBos().get(0).getVersionId());
        assertEquals(101L, result.getReturnDataBo().getReturnData()[0].getLong("id"));
        DynamicObject v1 = helper.loadDynamicObject(new QFilter("id", "=", 101L));
        assertEquals("B", v1.getString("name"));
        assertEquals(date(2020, 1, 1), v1.getDate("bsed"));
        assertEquals(date(2999, 12, 31), v1.getDate("bsled"));
        DynamicObject current = helper.loadDynamicObject(new QFilter("id", "=", 100L));
        assertEquals("B", current.getString("name"));
        assertEquals("", current.getString("hisversion"));

        HisReviseRecordParamBo recordParam = new HisReviseRecordParamBo();
        recordParam.setEntityNumber(ENTITY);
        recordParam.setBoId(100L);
        recordParam.setVersionIds(Collections.singletonList(101L));
        List<HisReviseRecordReturnParamBo> records = HisVersionReviseService.getInstance().getReviseRecord(recordParam).getData();
        assertEquals(1, records.size());
        assertEquals(Long.valueOf(101L), records.get(0).getVersionId());
        assertEquals("Name：由“A”修订为“B”", records.get(0).getReviseRecord());
    }
}
