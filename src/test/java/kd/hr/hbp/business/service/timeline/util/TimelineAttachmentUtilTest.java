/*
 * Checks that when a new span is inserted inside an existing one, the piece split off the old row
 * gets its own copy of the old row's attachments. The test saves an app row and a first span R1.
 * It stores a small file in the temp file cache and attaches it to R1 through that app. It then
 * inserts X inside R1 and finds the split-off row by its start date. The copy must keep the file's
 * name, size and bytes but get a new uid, while R1 keeps its own attachment.
 */
package kd.hr.hbp.business.service.timeline.util;

import static kd.hr.hbp.business.service.timeline.TimelineTestData.ENTITY;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.day;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.max;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.row;
import static kd.hr.hbp.business.service.timeline.TimelineTestData.stored;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.standin.MemoryStore;
import kd.hr.hbp.business.openservicehelper.timeline.TimelineServiceHelper;

public class TimelineAttachmentUtilTest {

    private static final String PANEL = "attachmentpanel";

    @Before
    public void setUp() {
        MemoryStore.clear();
    }

    @Test
    public void aRowSplitOffAnotherGetsCopiesOfItsAttachments() throws IOException {
        // The id tltestapp is the app id passed later to saveTempAttachments.
        DynamicObject app = new DynamicObject(EntityMetadataCache.getDataEntityType("bos_app"));
        app.set("id", "tltestapp");
        app.set("number", "tltest");
        SaveServiceHelper.save(new DynamicObject[] {app});
        // R1 runs from day -300 to the maximum end date.
        TimelineServiceHelper.createTimespan(ENTITY, row(1001L, "R1", day(-300), max()));
        long r1 = stored("R1").getLong("id");
        // Stores the three bytes "abc" under b.txt, with 7200 as the timeout argument, and returns
        // a relative URL.
        String tempUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
            .saveAsUrl("b.txt", new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8)), 7200);
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("uid", "u1");
        attachment.put("name", "b.txt");
        attachment.put("size", 3);
        // The attachment URL is the client context path followed by the temp file URL.
        attachment.put("url", RequestContext.get().getClientFullContextPath() + tempUrl);
        AttachmentServiceHelper.saveTempAttachments(ENTITY, r1, "tltestapp", Collections.singletonMap(PANEL, Collections.singletonList(attachment)));

        // X (-200..-150) lies inside R1, so R1 is split and the part after X starts on day -149,
        // the day after X ends.
        TimelineServiceHelper.createTimespan(ENTITY, row(1001L, "X", day(-200), day(-150)));

        DynamicObject copy = TimelineServiceHelper.queryTimespanByLogicKey(ENTITY, Collections.singletonList(Collections.singletonMap("boid", 1001L)))
            .stream().filter(dy -> dy.getDate("startdate").equals(day(-149))).findFirst().get();
        assertEquals("R1", copy.getString("name"));
        List<Map<String, Object>> copied = AttachmentServiceHelper.getAttachments(ENTITY, copy.getLong("id"), PANEL);
        assertEquals(1, copied.size());
        assertEquals("b.txt", copied.get(0).get("name"));
        // The size is read back as a Long, though it was put in as an Integer.
        assertEquals(3L, copied.get(0).get("size"));
        // The copy gets a uid of its own, so it is a separate attachment rather than the same
        // entry.
        assertNotEquals("u1", copied.get(0).get("uid"));
        assertEquals("abc", read((String) copied.get(0).get("url")));
        // R1 still has exactly one attachment, so copying does not move the original.
        assertEquals(1, AttachmentServiceHelper.getAttachments(ENTITY, r1, PANEL).size());
    }

    private static String read(String url) throws IOException {
        // Takes the text after "download.do?path=" and URL-decodes it into the file service path.
        String path = URLDecoder.decode(url.split("download.do\\?path=")[1], "UTF-8");
        try (InputStream in = FileServiceFactory.getAttachmentFileService().getInputStream(path)) {
            byte[] bytes = new byte[16];
            // A single read into a 16-byte buffer, with n as the count read; a read of fewer bytes
            // than the file holds would shorten the result.
            int n = in.read(bytes);
            return new String(bytes, 0, n, StandardCharsets.UTF_8);
        }
    }
}
