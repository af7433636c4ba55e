/*
 * Tests HisModelAttachController against bos_attachment rows saved straight into the store.
 * generateAttachmentMap reads attachments per record id and groups them into one HisAttachmentBo
 * per attachment panel. uploadAttachmentMap applies per-record change lists, and the test checks
 * its result by reading back through the same generateAttachmentMap call. A bos_user row with id 5
 * is saved before each test so that the creator name of every attachment can be resolved.
 */
package kd.hr.hbp.business.application.impl.newhismodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentDataBo;
import kd.hr.hbp.business.domain.model.newhismodel.api.attachment.HisAttachmentParamBo;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;

public class HisModelAttachControllerTest {

    private static final String ENTITY = "t_hismodel";

    /**
     * A fixed creation time. The read side is expected to return it as epoch milliseconds.
     */
    private static final Timestamp CREATED = Timestamp.valueOf("2024-03-01 09:30:00");

    @Before
    public void setUp() {
        MemoryStore.clear();
        // User 5, named Tom, is the FCREATEMEN of every row that stored() writes, so reads report
        // "Tom" as the creator.
        DynamicObject user = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_user"));
        user.set("id", 5L);
        user.set("name", "Tom");
        SaveServiceHelper.save(new DynamicObject[] {user});
    }

    /** A bos_attachment row as the platform keeps it. */
    private static void stored(String uid, long pk, String panel, String name, String size) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_attachment"));
        row.set("FNUMBER", uid);
        row.set("FInterID", String.valueOf(pk));
        row.set("FBillType", ENTITY);
        row.set("fattachmentpanel", panel);
        row.set("FAttachmentName", name);
        row.set("FATTACHMENTSIZE", size);
        // The extension is everything after the first dot, so "a.pdf" gives "pdf". A name with no
        // dot would keep the whole name, because indexOf then returns -1.
        row.set("FEXTNAME", name.substring(name.indexOf('.') + 1));
        // The read side is expected to return this file id as the url, "/f/" followed by the uid.
        row.set("FFileId", "/f/" + uid);
        row.set("fcreatetime", CREATED);
        row.set("FCREATEMEN", 5L);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    private static Map<Long, List<HisAttachmentBo>> read(Long... ids) {
        HisAttachmentParamBo param = new HisAttachmentParamBo();
        param.setEntityNumber(ENTITY);
        param.setIdSet(new HashSet<>(Arrays.asList(ids)));
        // Unwraps the response down to the map from record id to its panel Bos. A null response
        // would throw NullPointerException here, so the empty-id-set case calls
        // generateAttachmentMap directly instead.
        return HisModelAttachController.getInstance().generateAttachmentMap(param).getData().getMapHisAttachmentBos();
    }

    /** panel -> sorted uids of one record's Bos. */
    private static Map<String, List<Object>> uidsByPanel(List<HisAttachmentBo> bos) {
        Map<String, List<Object>> result = new HashMap<>();
        for (HisAttachmentBo bo : bos) {
            // Uids are sorted so the comparison does not depend on the order the attachments come
            // back in. If a panel key appeared twice in bos, put would keep only the last one.
            result.put(bo.getAttachKey(), bo.getAttachments().stream().map(a -> a.get("uid")).sorted().collect(Collectors.toList()));
        }
        return result;
    }

    /** H22: each record gets only its own attachments, with name, size, uid, url and creator; no ids, no answer. */
    @Test
    public void generateAttachmentMapReadsEachRecordsOwnAttachments() {
        stored("u1", 10L, "P", "a.pdf", "12");
        stored("u2", 10L, "Q", "b.txt", "3");
        // Record 110 shares the digits of 10, so the assertions also show that record 10 does not
        // receive u3.
        stored("u3", 110L, "P", "c.png", "40");

        // Record 20 has no stored attachment. It is expected to map to an empty list rather than
        // be left out of the map.
        Map<Long, List<HisAttachmentBo>> map = read(10L, 110L, 20L);

        Map<String, List<Object>> expected10 = new HashMap<>();
        expected10.put("P", Collections.singletonList("u1"));
        expected10.put("Q", Collections.singletonList("u2"));
        assertEquals(expected10, uidsByPanel(map.get(10L)));
        assertEquals(Collections.singletonMap("P", Collections.singletonList("u3")), uidsByPanel(map.get(110L)));
        assertEquals(Collections.emptyList(), map.get(20L));
        HisAttachmentBo p10 = map.get(10L).stream().filter(bo -> "P".equals(bo.getAttachKey())).findFirst().get();
        assertEquals(Long.valueOf(10L), p10.getId());
        assertEquals(ENTITY, p10.getEntityNumber());
        Map<String, Object> a = p10.getAttachments().get(0);
        assertEquals("a.pdf", a.get("name"));
        // The size is stored as the text "12" but is expected back as the Long 12.
        assertEquals(12L, a.get("size"));
        assertEquals("/f/u1", a.get("url"));
        assertEquals("Tom", a.get("creator"));
        assertEquals(5L, a.get("createUserId"));
        assertEquals(CREATED.getTime(), a.get("createdate"));

        HisAttachmentParamBo none = new HisAttachmentParamBo();
        none.setEntityNumber(ENTITY);
        none.setIdSet(Collections.emptySet());
        // With an empty id set the whole response is null, not just its data.
        assertNull(HisModelAttachController.getInstance().generateAttachmentMap(none));
    }

    /** H23: null clears a record; a remove-flagged Bo replaces its panel and leaves the others. */
    @Test
    public void uploadAttachmentMapClearsThenStores() {
        stored("u1", 10L, "P", "a.pdf", "12");
        // Before the upload, record 10 holds u1 and u4 on panel P and u8 on Q, and record 20 holds
        // u7 on Q.
        stored("u4", 10L, "P", "f.pdf", "1");
        stored("u8", 10L, "Q", "d.doc", "8");
        stored("u7", 20L, "Q", "e.doc", "9");
        Map<String, Object> u2 = new HashMap<>();
        u2.put("uid", "u2");
        u2.put("name", "b.txt");
        // A size given as the Integer 3 is expected back as the Long 3.
        u2.put("size", 3);
        u2.put("url", "/f/b");
        HisAttachmentBo bo = new HisAttachmentBo();
        bo.setId(10L);
        bo.setEntityNumber(ENTITY);
        bo.setAttachKey("P");
        // The remove flag makes this Bo replace everything on panel P of record 10. Afterwards u1
        // and u4 are gone and only u2 remains, while panel Q keeps u8.
        bo.setRemove(true);
        bo.setAttachments(new ArrayList<>(Collections.singletonList(u2)));
        Map<Long, List<HisAttachmentBo>> changes = new HashMap<>();
        changes.put(10L, new ArrayList<>(Collections.singletonList(bo)));
        // A null list for record 20 clears all of its attachments, so reading it back gives an
        // empty list.
        changes.put(20L, null);
        HisAttachmentDataBo data = new HisAttachmentDataBo();
        data.setEntityNumber(ENTITY);
        data.setMapHisAttachmentBos(changes);

        HisModelAttachController.getInstance().uploadAttachmentMap(data);

        Map<Long, List<HisAttachmentBo>> map = read(10L, 20L);
        Map<String, List<Object>> expected10 = new HashMap<>();
        expected10.put("P", Collections.singletonList("u2"));
        expected10.put("Q", Collections.singletonList("u8"));
        assertEquals(expected10, uidsByPanel(map.get(10L)));
        assertEquals(Collections.emptyList(), map.get(20L));
        Map<String, Object> b = map.get(10L).stream().filter(x -> "P".equals(x.getAttachKey())).findFirst().get().getAttachments().get(0);
        assertEquals("b.txt", b.get("name"));
        assertEquals(3L, b.get("size"));
        // type was never put into the input map. It is expected to come from the part of "b.txt"
        // after the dot.
        assertEquals("txt", b.get("type"));
        assertEquals("/f/b", b.get("url"));
    }
}
