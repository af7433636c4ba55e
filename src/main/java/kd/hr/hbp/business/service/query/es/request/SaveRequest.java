/*
 * Builds the body of an Elasticsearch _bulk POST in which every row with columns becomes an update
 * action with upsert, so an existing document with the row's id is partially updated and a missing
 * one is created. The constructor fixes the endpoint, method and content type and stores the caller's
 * params unchanged. createData writes newline-delimited JSON, for each row that has columns an
 * action line followed by a line whose doc and upsert objects carry identical column values.
 */
package kd.hr.hbp.business.service.query.es.request;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

import kd.hr.hbp.business.service.query.es.FastJsonSafeUtils;

/**
 * 放数据请求（bulk update/upsert）
 */
public class SaveRequest extends ESRequest{

    /**
     * 创建ES放数据请求
     * @param index  索引名
     * @param rows   多行数据
     * @param params 请求参数
     * @param esServerVersion server version
     * @param type table name
     */
    public SaveRequest(String index, List<ESRow> rows, Map<String, String> params, int esServerVersion, String type) {
        this.endpoint = index + "/_bulk";
        this.data = createData(index, rows, esServerVersion, type);
        this.requestType = RequestType.POST;
        this.contentType = ESRequest.ContentType.JSON;
        this.params = params;
    }

    private String createData(String indexName, List<ESRow> esRows, int esServerVersion, String esTableName){
        StringBuilder builder = new StringBuilder();
        // A null or empty row list yields an empty body.
        if (esRows!=null && esRows.size() > 0){
            for (int i = 0; i < esRows.size(); i++) {
                ESRow esRow = esRows.get(i);
                // An update action must be followed by its data line, so a row without columns
                // sends no action at all.
                if (esRow.getColumns() == null || esRow.getColumns().isEmpty()) {
                    continue;
                }
                JSONObject save = new JSONObject();
                JSONObject index = new JSONObject();
                index.put("_index", indexName);
                // Servers at version 6 or lower still take a mapping type, so _type is set to the
                // given table name; for 7 and up it is left out.
                if(esServerVersion <= 6) {
                    index.put("_type", esTableName);
                }
                ESColumn pkColumn = esRow.getPkColumn();
                // Without a pk column the action carries no _id.
                if (pkColumn!=null){
                    index.put("_id", pkColumn.getColumnValue());
                }
                // Tells the server to retry the update up to five times when a version conflict
                // occurs.
                index.put("retry_on_conflict", 5);
                save.put("update", index);
                builder.append(save.toJSONString());
                builder.append("\n");

                List<ESColumn> columns = esRow.getColumns();
                if (columns!=null && columns.size()>0){
                    JSONObject data = new JSONObject();
                    JSONObject doc = new JSONObject();
                    JSONObject upsert = new JSONObject();
                    for(ESColumn col : columns) {
                        // Both objects get the same values, so the update path and the create path
                        // store the same fields.
                        FastJsonSafeUtils.putSafe(doc, col.getColumnName(), col.getColumnValue());
                        FastJsonSafeUtils.putSafe(upsert, col.getColumnName(), col.getColumnValue());
                    }
                    data.put("doc", doc);
                    data.put("upsert", upsert);
                    // Bulk lines must be newline-separated and the body newline-terminated; e.g.
                    // two rows with columns give update line, newline, data line, newline, update
                    // line, newline, data line, newline.
                    builder.append(FastJsonSafeUtils.toJsonStringSafe(data));
                    builder.append("\n");
                }
            }
        }
        return builder.toString();
    }
}
