/*
 * Part of the platform stand-in: a small working replacement of the init centre's (app hric of cloud
 * hrmp) IInitMidTableService, another application's service that the init steps call through
 * DispatchServiceHelper (register it under "hrmp.hric", "IInitMidTableService"). The mid-table rows
 * of an execution task live on the store (entity hric_midtable): each row holds the id of the
 * business record it is imported into and that record's field values as JSON. Rows with the same
 * business id make up one record.
 */
package kd.bos.standin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InitMidTableService {

    public static final String ENTITY = "hric_midtable";

    /** Imports one mid-table row of the task for business record bizId of entityNumber; gives the row's id. */
    public long importRow(long execTaskId, String entityNumber, long bizId, Map<String, Object> values) {
        DynamicObject row = new DynamicObject(EntityMetadataCache.getDataEntityType(ENTITY));
        row.set("exectaskid", execTaskId);
        row.set("entitynumber", entityNumber);
        row.set("bizid", bizId);
        row.set("rowdata", SerializationUtils.toJsonString(values));
        SaveServiceHelper.save(new DynamicObject[] {row});
        return (Long) row.getPkValue();
    }

    /**
     * The task's records as objects of their entity, keyed by their business ids ("data"), and each
     * business id with the ids of the mid-table rows behind it ("idmapping", Long keys).
     */
    public Map<String, Object> getInfoWithDynamicObject(Map<String, Object> param) {
        Map<Long, DynamicObject> records = new LinkedHashMap<>();
        Map<Long, Set<Long>> idMapping = new LinkedHashMap<>();
        for (DynamicObject row : rows(((Number) param.get("execTaskId")).longValue())) {
            long bizId = row.getLong("bizid");
            DynamicObject record = records.computeIfAbsent(bizId, id -> {
                DynamicObject created = new DynamicObject(EntityMetadataCache.getDataEntityType(row.getString("entitynumber")));
                created.set("id", id);
                return created;
            });
            Map<String, Object> values = SerializationUtils.fromJsonString(row.getString("rowdata"), Map.class);
            values.forEach(record::set);
            idMapping.computeIfAbsent(bizId, id -> new LinkedHashSet<>()).add((Long) row.getPkValue());
        }
        Map<String, Object> result = new HashMap<>();
        result.put("data", new ArrayList<>(records.values()));
        result.put("idmapping", idMapping);
        return result;
    }

    /** Each business id of the task, as text, with the ids of its mid-table rows. */
    public Map<String, List<Long>> getBizIdMapByExecTaskId(Long execTaskId) {
        Map<String, List<Long>> result = new LinkedHashMap<>();
        for (DynamicObject row : rows(execTaskId)) {
            result.computeIfAbsent(String.valueOf(row.getLong("bizid")), id -> new ArrayList<>()).add((Long) row.getPkValue());
        }
        return result;
    }

    private static DynamicObject[] rows(long execTaskId) {
        return BusinessDataServiceHelper.load(ENTITY, "exectaskid, entitynumber, bizid, rowdata",
            new QFilter[] {new QFilter("exectaskid", "=", execTaskId)}, "id");
    }
}
