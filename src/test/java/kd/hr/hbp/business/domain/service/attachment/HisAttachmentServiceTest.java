/*
 * Drives HisAttachmentService through its two attachment flows on panel "P" of t_hismodel,
 * checking the results through AttachmentServiceHelper. In the first flow, a form edit passes
 * temporary attachments in option variables. Calling handleTempAttachments, getAttachmentsInfo and
 * afterOpHandleAttachment in that order stores them on a new record, which gains an id along the
 * way. In the second flow, processAttachment maps version ids to their source records. Its result
 * is serialised into another option, and afterOpHandleAttachment copies or clears the attachments
 * of each version.
 */
package kd.hr.hbp.business.domain.service.attachment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.domain.model.newhismodel.attachment.HisAttachmentSourceIdBo;
import kd.hr.hbp.common.model.hismodel.HisAttachmentBo;

public class HisAttachmentServiceTest {

    private static final String ENTITY = "t_hismodel";

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    /**
     * Names are sorted so assertions do not depend on storage order. uids stays unsorted because
     * it is only checked with allMatch.
     */
    private static List<String> names(long pk) {
        return AttachmentServiceHelper.getAttachments(ENTITY, pk, "P").stream().map(a -> (String) a.get("name")).sorted()
            .collect(Collectors.toList());
    }

    private static List<Object> uids(long pk) {
        return AttachmentServiceHelper.getAttachments(ENTITY, pk, "P").stream().map(a -> a.get("uid")).collect(Collectors.toList());
    }

    /**
     * H35: a form edit's page attachments (one just uploaded, one a stored file) reach a new record through the
     * option variables; a later version then carries copies of them, and a version whose source has none loses its own.
     */
    @Test
    public void optionAttachmentsReachNewRecordsAndTheirVersions() {
        DynamicObject dy = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        OperateOption option = OperateOption.create();
        // The two entries differ on purpose: c.txt has a temp-file download url and its size as a
        // string, while e.txt has a numeric size and a plain path. Both must come out as stored
        // files.
        option.setVariableValue("opFromFormEdit", "true");
        option.setVariableValue("opHisTempAttachments", "{\"P\":["
            + "{\"uid\":\"u3\",\"name\":\"c.txt\",\"size\":\"7\",\"url\":\"http://h/ierp/tempfile/download.do?configKey=k&id=3\"},"
            + "{\"uid\":\"u5\",\"name\":\"e.txt\",\"size\":5,\"url\":\"/f/e\"}]}");

        HisAttachmentService.handleTempAttachments(new DynamicObject[] {dy}, option);
        HisAttachmentService.getAttachmentsInfo(new DynamicObject[] {dy}, option);
        HisAttachmentService.afterOpHandleAttachment(ENTITY, option);

        // dy had no id when created, so a nonzero id here shows the three calls assigned one.
        long id = dy.getLong("id");
        assertNotEquals(0L, id);
        assertEquals(Arrays.asList("c.txt", "e.txt"), names(id));

        // Record 30 starts with its own old.txt, so its later emptiness shows removal. Its source,
        // 40, has no attachments.
        AttachmentServiceHelper.upload(ENTITY, 30L, "P", Arrays.asList(attachment("u9", "old.txt")));
        Map<Long, List<HisAttachmentBo>> versions = HisAttachmentService.processAttachment(Arrays.asList(
            new HisAttachmentSourceIdBo(20L, id, false), new HisAttachmentSourceIdBo(30L, 40L, false)), new HashMap<>(), ENTITY);
        OperateOption versionOption = OperateOption.create();
        // The version result travels as JSON in opHisAttachments, with attachDeleteFlag set to
        // "1", and is applied by the same after-operation call used for new records.
        versionOption.setVariableValue("opHisAttachments", SerializationUtils.toJsonString(versions));
        versionOption.setVariableValue("attachDeleteFlag", "1");
        HisAttachmentService.afterOpHandleAttachment(ENTITY, versionOption);

        assertEquals(Arrays.asList("c.txt", "e.txt"), names(20L));
        List<Object> copied = uids(20L);
        // Copies get fresh uids prefixed "rc-upload-" while keeping the names, and the source
        // record still holds its own files.
        assertTrue(copied.stream().allMatch(uid -> ((String) uid).startsWith("rc-upload-")));
        assertEquals(Arrays.asList("c.txt", "e.txt"), names(id));
        assertEquals(Arrays.asList(), names(30L));
    }

    /** H35: an id mapped to null in the JSON is passed over; the others' attachments and the copy are still stored. */
    @Test
    public void addDyAttachmentsPassesOverIdsMappedToNull() {
        // Key "10" holds one attachment for record 10, key "20" is null, and record 30 is the copy
        // target passed with source 10.
        HisAttachmentService.addDyAttachments("{\"10\":[{\"id\":10,\"entityNumber\":\"" + ENTITY + "\",\"attachKey\":\"P\","
            + "\"attachments\":[{\"uid\":\"u1\",\"name\":\"a.txt\",\"size\":\"3\",\"url\":\"/f/u1\",\"fattachmentpanel\":\"P\"}]}],\"20\":null}", 10L, 30L, ENTITY);

        assertEquals(Arrays.asList("a.txt"), names(10L));
        assertEquals(Arrays.asList("a.txt"), names(30L));
    }

    /**
     * Builds one attachment map in the shape upload accepts, with a size of 1 and a url derived
     * from the uid.
     */
    private static Map<String, Object> attachment(String uid, String name) {
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("uid", uid);
        attachment.put("name", name);
        attachment.put("size", 1);
        attachment.put("url", "/f/" + uid);
        return attachment;
    }
}
