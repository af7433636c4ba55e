package kd.hr.hbp.common.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.standin.MemoryStore;

public class HRDynamicObjectUtilsTest {

    private MainEntityType type;

    private DynamicObject source;

    @Before
    public void setUp() {
        MemoryStore.clear();
        type = EntityMetadataCache.getDataEntityType("t_copy");
        source = new DynamicObject(type);
        source.set("id", 11L);
        source.set("number", "A");
        source.set("hisversion", "V0001");
        DynamicObject row = source.getDynamicObjectCollection("workentry").addNew();
        row.set("id", 5L);
        row.set("workentryboid", 7L);
        row.set("remark", "r");
    }

    @Test
    public void copyKeepsTargetKeySkipsIgnoredKeysAndCopiesEntryRowsAsNewRows() {
        DynamicObject target = new DynamicObject(type);

        HRDynamicObjectUtils.copy(source, target, Collections.singleton("hisversion"), true);

        assertEquals(0L, target.getLong("id"));
        assertEquals("A", target.getString("number"));
        assertEquals("", target.getString("hisversion"));
        DynamicObjectCollection rows = target.getDynamicObjectCollection("workentry");
        assertEquals(1, rows.size());
        assertEquals(0L, rows.get(0).getLong("id"));
        assertEquals(7L, rows.get(0).getLong("workentryboid"));
        assertEquals("r", rows.get(0).getString("remark"));
        assertEquals(5L, source.getDynamicObjectCollection("workentry").get(0).getLong("id"));
        assertEquals("workentryboid", HRHisEntryObjectUtils.getEntryBoIdFiledName(rows));
    }

    @Test
    public void copyWithoutEntriesLeavesTargetEntryEmpty() {
        DynamicObject target = new DynamicObject(type);

        HRDynamicObjectUtils.copy(source, target, Collections.emptySet(), false);

        assertEquals("V0001", target.getString("hisversion"));
        assertTrue(target.getDynamicObjectCollection("workentry").isEmpty());
    }
}
