/*
 * Exercises HisLineTimeDao's version queries against three stored rows of t_hismodel that all
 * share boid 100. The rows differ in current flag, datastatus, initstatus and enable, and every
 * assertion reads back one of those differences.
 */
package kd.hr.hbp.business.domain.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.domain.model.newhismodel.calc.HisVersionCalcNoInitResult;

public class HisLineTimeDaoTest {

    private static final String ENTITY = "t_hismodel";

    private final HisLineTimeDao dao = HisLineTimeDao.getInstance();

    /**
     * A fixed instant, stored as firstbsed on the current row and expected back from
     * getNotInitStatus.
     */
    private final Date firstDay = new Date(1_577_836_800_000L);

    @Before
    public void setUp() {
        MemoryStore.clear();
        DynamicObject current = row(100L, true, "1", "");
        current.set("firstbsed", firstDay);
        current.set("ismodify", true);
        current.set("enable", "1");
        // Row 101 is the only one with datastatus "-1". Rows 101 and 102 keep the enable "0" that
        // row() sets, while row 100 overrides it to "1".
        SaveServiceHelper.save(new DynamicObject[] {current, row(101L, false, "-1", "0"), row(102L, false, "1", "2")});
    }

    private static DynamicObject row(long id, boolean current, String dataStatus, String initStatus) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        row.set("id", id);
        row.set("boid", 100L);
        row.set("iscurrentversion", current);
        row.set("datastatus", dataStatus);
        row.set("initstatus", initStatus);
        row.set("enable", "0");
        return row;
    }

    @Test
    public void versionQueriesAnswerFromTheStoredRows() {
        assertTrue(dao.hasTempVersion(ENTITY, 100L));
        // Every row has boid 100, so asking with 102 finds no temporary version even though a row
        // with id 102 exists. This shows the second argument is read as a boid.
        assertFalse(dao.hasTempVersion(ENTITY, 102L));
        assertEquals(Collections.singletonList(101L), dao.queryAllTempVersionsId(ENTITY, 100L));

        HisVersionCalcNoInitResult notInit = dao.getNotInitStatus(ENTITY, 100L);
        assertEquals(firstDay, notInit.getFirstEffDate());
        // Of the stored initstatus values "", "0" and "2", only "0" comes back in the set result.
        assertEquals(Collections.singleton("0"), notInit.getSetResult());

        // The map is keyed by row id and holds only stored ids, so 999 is dropped and the size is
        // 2.
        Map<Object, String> enables = dao.queryEnables(ENTITY, new HashSet<>(Arrays.asList(100L, 101L, 999L)));
        assertEquals(2, enables.size());
        assertEquals("1", enables.get(100L));
        assertEquals("0", enables.get(101L));
    }
}
