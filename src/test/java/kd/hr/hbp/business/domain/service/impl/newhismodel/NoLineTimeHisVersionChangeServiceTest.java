package kd.hr.hbp.business.domain.service.impl.newhismodel;

import static kd.hr.hbp.business.domain.HisTestData.saved;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Comparator;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.domain.HisTestData;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.HisVersionParamBo;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class NoLineTimeHisVersionChangeServiceTest {

    private static final String ENTITY = "t_hisnonline";

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper(ENTITY);

    @Before
    public void setUp() {
        MemoryStore.clear();
        HisTestData.registerEventGroup(ENTITY);
        saved(row(101L, false, "1", "V0001", 0L));
        saved(row(100L, true, "1", "", 101L));
    }

    private DynamicObject row(long id, boolean current, String datastatus, String hisversion, long sourcevid) {
        DynamicObject dy = helper.generateEmptyDynamicObject();
        dy.set("id", id);
        dy.set("boid", 100L);
        dy.set("iscurrentversion", current);
        dy.set("datastatus", datastatus);
        dy.set("hisversion", hisversion);
        dy.set("sourcevid", sourcevid);
        dy.set("number", "NO100");
        dy.set("name", "A");
        return dy;
    }

    @Test
    public void aChangeWritesTheNextSnapshotAndUpdatesTheCurrentRow() {
        DynamicObject current = helper.loadDynamicObject(new QFilter("id", "=", 100L));
        current.set("name", "B");
        HisVersionParamBo param = new HisVersionParamBo();
        param.setEntityNumber(ENTITY);
        param.setHisDyns(new DynamicObject[] {current});

        HisResponse<VersionChangeRespData> response = NoLineTimeHisVersionChangeService.getInstance().noLineTimeHisVersionChange(param);

        assertTrue(response.getErrorMessage(), response.isSuccess());
        DynamicObject[] versions = helper.query("id,hisversion,datastatus,name,masterid", new QFilter[] {
            new QFilter("boid", "=", 100L), new QFilter("iscurrentversion", "=", false)});
        Arrays.sort(versions, Comparator.comparing(v -> v.getString("hisversion")));
        assertEquals(2, versions.length);
        assertEquals("2", versions[0].getString("datastatus"));
        assertEquals("A", versions[0].getString("name"));
        assertEquals("V0002", versions[1].getString("hisversion"));
        assertEquals("1", versions[1].getString("datastatus"));
        assertEquals("B", versions[1].getString("name"));
        assertEquals(versions[1].getLong("id"), versions[1].getLong("masterid"));
        DynamicObject stored = helper.loadDynamicObject(new QFilter("id", "=", 100L));
        assertTrue(stored.getBoolean("iscurrentversion"));
        assertEquals("B", stored.getString("name"));
        assertEquals("", stored.getString("hisversion"));
        assertEquals(versions[1].getLong("id"), stored.getLong("sourcevid"));
        assertEquals(3, response.getData().getNewDynamicObjects().length);
        DynamicObject[] versionEvents = new HRBaseServiceHelper("hrcs_versionevent").query("vid,prestatus", new QFilter[] {
            new QFilter("vid", "=", 101L)});
        assertEquals(1, versionEvents.length);
        assertEquals("1", versionEvents[0].getString("prestatus"));
    }
}
