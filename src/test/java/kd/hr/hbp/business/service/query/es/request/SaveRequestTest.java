/*
 * Checks that a save request builds an Elasticsearch bulk body of newline-terminated JSON lines,
 * with an update action and a doc/upsert line for each row. It also checks that the layout of
 * index settings depends on the server version number passed in.
 */
package kd.hr.hbp.business.service.query.es.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import org.junit.Test;

public class SaveRequestTest {

    @Test
    public void bulkBodyHasAnActionLineAndADocLinePerRow() {
        ESRow full = new ESRow(new ESColumn("id", 1L), Arrays.asList(new ESColumn("name", "Ann"), new ESColumn("tags", Arrays.asList("a", "b"))));
        ESRow empty = new ESRow(new ESColumn("id", 2L), null);
        Map<String, String> params = Collections.singletonMap("refresh", "true");

        // The empty row comes first, so the assertions also show that it is skipped without
        // shifting the lines of the row after it; 7 is the server version and "t" the type name.
        SaveRequest request = new SaveRequest("hr_idx", Arrays.asList(empty, full), params, 7, "t");

        assertEquals("hr_idx/_bulk", request.getEndpoint());
        assertEquals(ESRequest.RequestType.POST, request.getRequestType());
        assertEquals(ESRequest.ContentType.JSON, request.getContentType());
        assertEquals(params, request.getParams());
        assertTrue(request.getData().endsWith("\n"));
        String[] lines = request.getData().split("\n");
        // a row without columns has nothing to write and sends no action
        assertEquals(2, lines.length);
        JSONObject update = JSON.parseObject(lines[0]).getJSONObject("update");
        assertEquals("hr_idx", update.getString("_index"));
        assertEquals(1L, update.getLongValue("_id"));
        // With version 7 the action carries no _type; the version-6 request below shows "t"
        // written there instead.
        assertFalse(update.containsKey("_type"));
        JSONObject data = JSON.parseObject(lines[1]);
        // doc and upsert hold the same fields, so the update also creates the document when no
        // document with that id exists.
        assertEquals(data.getJSONObject("doc"), data.getJSONObject("upsert"));
        // List values such as tags are written as JSON arrays, and their element order is kept.
        assertEquals("b", data.getJSONObject("doc").getJSONArray("tags").getString(1));

        String v6 = new SaveRequest("hr_idx", Collections.singletonList(full), params, 6, "t").getData();
        assertEquals("t", JSON.parseObject(v6.split("\n")[0]).getJSONObject("update").getString("_type"));
    }

    @Test
    public void settingsLayoutFollowsTheServerVersion() {
        // Each setter returns the builder, so the four values are chained onto one Settings
        // object.
        Settings settings = Settings.build().totalFieldsLimit(2000).maxResultWindow(50000).numberOfShards(3).numberOfReplicas(1);

        JSONObject v7 = settings.toJsonObject(7);
        assertEquals(2000, v7.getJSONObject("mapping").getJSONObject("total_fields").getIntValue("limit"));
        assertEquals(50000, v7.getIntValue("max_result_window"));
        // The version-7 layout puts the field limit under mapping.total_fields and leaves shards
        // out, while keeping replicas at the top level.
        assertFalse(v7.containsKey("number_of_shards"));
        assertEquals(1, v7.getIntValue("number_of_replicas"));

        JSONObject v6 = settings.toJsonObject(6);
        // The version-6 layout nests max_result_window under "index" and writes number_of_shards
        // at the top level.
        assertEquals(50000, v6.getJSONObject("index").getIntValue("max_result_window"));
        assertEquals(3, v6.getIntValue("number_of_shards"));
    }
}
