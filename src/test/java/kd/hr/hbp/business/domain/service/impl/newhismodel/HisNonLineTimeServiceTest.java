package kd.hr.hbp.business.domain.service.impl.newhismodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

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

public class HisNonLineTimeServiceTest {

    private static final String ENTITY = "t_hisnonline";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    @Before
    public void setUp() {
        MemoryStore.clear();
        HisTestData.registerEventGroup(ENTITY);
    }

    @Test
    public void eachNewRowGetsAHistoryRowAndACurrentRow() {
        DynamicObject[] rows = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            rows[i] = helper.generateEmptyDynamicObject();
            rows[i].set("number", "NO" + i);
            rows[i].set("name", "N" + i);
        }
        HisImportBo importBo = new HisImportBo();
        importBo.setImportType("new");
        importBo.setDataEntities(rows);

        HisResponse<ImportRespData> response = HisNonLineTimeService.getInstance().hisNonLineImportData(importBo);

        assertTrue(response.getErrorMessage(), response.isSuccess());
        assertEquals("new", response.getData().getImportType());
        List<Object> pkIds = response.getData().getPkIds();
        assertEquals(2, pkIds.size());
        assertEquals(4, helper.query("id", null).length);
        for (int i = 0; i < 2; i++) {
            DynamicObject current = helper.loadDynamicObject(new QFilter("id", "=", pkIds.get(i)));
            assertTrue(current.getBoolean("iscurrentversion"));
            assertEquals("N" + i, current.getString("name"));
            DynamicObject history = helper.loadDynamicObject(new QFilter("id", "=", current.getLong("sourcevid")));
            assertFalse(history.getBoolean("iscurrentversion"));
            assertEquals(pkIds.get(i), history.getLong("boid"));
            assertEquals("V0001", history.getString("hisversion"));
            assertEquals("1", history.getString("datastatus"));
            assertEquals("N" + i, history.getString("name"));
        }
    }
}
