/*
 * Tests HisSyncDataStatusRepository's choice of versions due for sync and its join of those
 * versions to other rows on boid. The dates are computed relative to the current clock at setUp,
 * so whether a row is due does not depend on when the test runs. The due dataset and the join
 * dataset both come from the repository and are then passed back into getJoinEntityStatus.
 */
package kd.hr.hbp.business.domain.repository;

import static org.junit.Assert.assertEquals;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class HisSyncDataStatusRepositoryTest {

    private final HisSyncDataStatusRepository repository = HisSyncDataStatusRepository.getInstance();

    private final HRBaseServiceHelper helper = new HRBaseServiceHelper("t_hismodel");

    /**
     * One day in milliseconds, the offset used on either side of now.
     */
    private static final long DAY = 86_400_000L;

    @Before
    public void setUp() {
        MemoryStore.clear();
        Date past = new Date(System.currentTimeMillis() - DAY);
        Date future = new Date(System.currentTimeMillis() + DAY);
        // Row 1 is due by its past bsed, and row 2 is due by its past changebsed although its bsed
        // is in the future. Row 3 has both dates in the future, row 4 has datastatus "1", and row
        // 500 is a current version; none of these three is expected back.
        SaveServiceHelper.save(new DynamicObject[] {
            version(1L, 100L, "0", past, null),
            version(2L, 200L, "0", future, past),
            version(3L, 300L, "0", future, future),
            version(4L, 400L, "1", past, null),
            current(500L, past)});
    }

    /**
     * The version label is "V000" followed by the id, so id 2 gives "V0002", the value checked
     * after the join.
     */
    private static DynamicObject version(long id, long boid, String dataStatus, Date bsed, Date changeBsed) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("t_hismodel"));
        row.set("id", id);
        row.set("boid", boid);
        row.set("datastatus", dataStatus);
        row.set("hisversion", "V000" + id);
        row.set("bsed", bsed);
        row.set("changebsed", changeBsed);
        return row;
    }

    /**
     * Uses the boid as the id as well, so the current row is id 500 with boid 500.
     */
    private static DynamicObject current(long boid, Date bsed) {
        DynamicObject row = version(boid, boid, "0", bsed, null);
        row.set("iscurrentversion", true);
        return row;
    }

    @Test
    public void dueVersionsAreFoundByEffectiveOrPlannedDateAndJoinedByBoid() {
        List<Long> due = repository.getNeedSyncVersion(helper);
        // Sorted before comparing because the repository's result order is not relied on. The
        // expected list holds boids, not ids.
        Collections.sort(due);
        assertEquals(java.util.Arrays.asList(100L, 200L), due);

        // Joins on boid to boid. The map is keyed by boid, so two entries match the two due boids.
        Map<Long, List<Map<String, Object>>> joined = repository.getJoinEntityStatus(
            repository.getNeedSyncVersionDataSet(helper), repository.getJoinDataSet(helper, "id,boid,datastatus,hisversion"),
            Collections.singletonMap("boid", Collections.singleton("boid")), true);
        assertEquals(2, joined.size());
        // The joined row for boid 200 carries the fields named in the join select, taken from
        // version 2.
        Map<String, Object> row = joined.get(200L).get(0);
        assertEquals(2L, row.get("id"));
        assertEquals("0", row.get("datastatus"));
        assertEquals("V0002", row.get("hisversion"));
    }
}
