/*
 * Tests DynamicObjectCommonService on t_hismodel rows. setSimpleNewInfoByTime must stamp both
 * timestamps with the given time and both user fields with the current request user. setMastId
 * must give a new row a nonzero id that is copied into masterid, and must leave a current-version
 * row's preset id and empty masterid as they were.
 */
package kd.hr.hbp.business.application.impl.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.standin.MemoryStore;

public class DynamicObjectCommonServiceTest {

    private final DynamicObjectCommonService service = DynamicObjectCommonService.getInstance();

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    private static DynamicObject newRow() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType("t_hismodel"));
    }

    @Test
    public void stampsTimesAndUsersAndGivesNewVersionsTheirOwnMasterId() {
        DynamicObject row = newRow();
        // One day after the epoch, a fixed time, so the assertions compare exact values.
        Date at = new Date(86_400_000L);
        service.setSimpleNewInfoByTime(row, at);
        long user = RequestContext.get().getCurrUserId();
        assertEquals(at, row.getDate("createtime"));
        assertEquals(at, row.getDate("modifytime"));
        // creator is read as a raw id, while modifier is read as a referenced object, so both
        // field shapes are checked.
        assertEquals(user, row.getLong("creator_id"));
        assertEquals(user, row.getDynamicObject("modifier").getLong("id"));

        service.setMastId(row);
        assertNotEquals(0L, row.getLong("id"));
        assertEquals(row.getLong("id"), row.getLong("masterid"));

        DynamicObject current = newRow();
        current.set("iscurrentversion", true);
        current.set("id", 100L);
        service.setMastId(current);
        assertEquals(100L, current.getLong("id"));
        assertEquals(0L, current.getLong("masterid"));
    }
}
