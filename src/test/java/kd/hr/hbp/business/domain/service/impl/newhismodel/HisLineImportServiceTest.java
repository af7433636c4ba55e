package kd.hr.hbp.business.domain.service.impl.newhismodel;

import static kd.hr.hbp.business.domain.HisTestData.ENTITY;
import static kd.hr.hbp.business.domain.HisTestData.date;
import static kd.hr.hbp.business.domain.HisTestData.row;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.domain.HisTestData;
import kd.hr.hbp.business.domain.model.newhismodel.HisImportBo;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.ImportRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisLineImportServiceTest {

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    @Before
    public void setUp() {
        MemoryStore.clear();
        HisTestData.registerEventGroup(ENTITY);
    }

    private HisResponse<ImportRespData> importRows(Date... bseds) {
        DynamicObject[] rows = new DynamicObject[bseds.length];
        for (int i = 0; i < bseds.length; i++) {
            rows[i] = row(0L, 100L, false, bseds[i], null, "", "");
            rows[i].set("name", "N" + i);
        }
        HisImportBo importBo = new HisImportBo();
        importBo.setImportType("new");
        importBo.setDataEntities(rows);
        return HisLineImportService.getInstance().hisLineImportData(importBo);
    }

    @Test
    public void theVersionsOfOneBusinessObjectAreChainedAndNumbered() {
        HisResponse<ImportRespData> response = importRows(date(2022, 1, 1), date(2020, 1, 1));

        assertTrue(response.getErrorMessage(), response.isSuccess());
        assertEquals("new", response.getData().getImportType());
        assertEquals(Collections.singletonList(100L), response.getData().getPkIds());
        DynamicObject[] versions = helper.query("id,hisversion,bsed,bsled,datastatus,name", new QFilter[] {
            new QFilter("boid", "=", 100L), new QFilter("iscurrentversion", "=", false)});
        Arrays.sort(versions, Comparator.comparing(v -> v.getString("hisversion")));
        assertEquals(2, versions.length);
        assertEquals("V0001", versions[0].getString("hisversion"));
        assertEquals(date(2020, 1, 1), versions[0].getDate("bsed"));
        assertEquals(date(2021, 12, 31), versions[0].getDate("bsled"));
        assertEquals("2", versions[0].getString("datastatus"));
        assertEquals("V0002", versions[1].getString("hisversion"));
        assertEquals(date(2022, 1, 1), versions[1].getDate("bsed"));
        assertEquals(HisEffDateCommonService.getInstance().getDate2999(null), versions[1].getDate("bsled"));
        assertEquals("1", versions[1].getString("datastatus"));
        DynamicObject[] currents = helper.query("id,sourcevid,name,firstbsed", new QFilter[] {new QFilter("iscurrentversion", "=", true)});
        assertEquals(1, currents.length);
        assertEquals(100L, currents[0].getLong("id"));
        assertEquals(versions[1].getLong("id"), currents[0].getLong("sourcevid"));
        assertEquals("N0", currents[0].getString("name"));
        assertEquals(date(2020, 1, 1), currents[0].getDate("firstbsed"));
    }

    @Test
    public void twoVersionsStartingOnTheSameDayAreRefusedAndNothingIsSaved() {
        HisResponse<ImportRespData> response = importRows(date(2020, 1, 1), date(2022, 1, 1), date(2022, 1, 1));

        assertFalse(response.isSuccess());
        assertEquals("生效日期不得晚于失效日期。", response.getErrorMessage());
        assertEquals(0, helper.query("id", null).length);
    }
}
