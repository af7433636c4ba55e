// Stand-in for the platform's class QueryServiceHelper: flat queries, whose rows are keyed by the selected names ("org.name") and hold references as ids.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;

public class QueryServiceHelper {

    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> fields = fieldsOf(type, selectFields);
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        for (String field : fields) {
            rowType.registerProperty(new DynamicSimpleProperty(field, Object.class), false);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (List<Object> values : rows(type, fields, filters, orderBy)) {
            DynamicObject row = new DynamicObject(rowType);
            for (int i = 0; i < fields.size(); i++) {
                row.set(fields.get(i), values.get(i));
            }
            row.getDataEntityState().setFromDatabase(true);
            result.add(row);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entityName, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !MemoryStore.select(entityName, filters, null).isEmpty();
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        List<String> fields = fieldsOf(type, selectFields);
        return new DataSet(fields, rows(type, fields, filters, orderBy));
    }

    private static List<String> fieldsOf(MainEntityType type, String selectFields) {
        List<String> fields = MemoryStore.fieldNames(selectFields);
        if (fields.isEmpty()) {
            for (IDataEntityProperty property : type.getProperties()) {
                if (!(property instanceof ICollectionProperty)) {
                    fields.add(property.getName());
                }
            }
        }
        return fields;
    }

    /** One row per record, or per entry row when a field goes through an entry. */
    @SuppressWarnings("unchecked")
    private static List<List<Object>> rows(MainEntityType type, List<String> fields, QFilter[] filters, String orderBy) {
        String entry = null;
        for (String field : fields) {
            IDataEntityProperty first = type.getProperties().get(field.split("\\.")[0]);
            if (field.contains(".") && first instanceof ICollectionProperty && !(first instanceof MulBasedataProp)) {
                entry = first.getName();
                break;
            }
        }
        List<List<Object>> rows = new ArrayList<>();
        for (Map<String, Object> record : MemoryStore.select(type.getName(), filters, orderBy)) {
            if (entry == null) {
                rows.add(values(type, record, fields, null, null));
                continue;
            }
            ICollectionProperty entryProperty = (ICollectionProperty) type.getProperties().get(entry);
            List<Map<String, Object>> entryRows = (List<Map<String, Object>>) record.get(entry.toLowerCase(java.util.Locale.ROOT));
            if (entryRows == null || entryRows.isEmpty()) {
                rows.add(values(type, record, fields, entryProperty, null));
            } else {
                for (Map<String, Object> entryRow : entryRows) {
                    rows.add(values(type, record, fields, entryProperty, entryRow));
                }
            }
        }
        return rows;
    }

    private static List<Object> values(MainEntityType type, Map<String, Object> record, List<String> fields,
                                       ICollectionProperty entry, Map<String, Object> entryRow) {
        List<Object> values = new ArrayList<>();
        for (String field : fields) {
            String prefix = entry == null ? null : entry.getName() + ".";
            if (prefix != null && field.toLowerCase(java.util.Locale.ROOT).startsWith(prefix.toLowerCase(java.util.Locale.ROOT))) {
                values.add(entryRow == null ? null : MemoryStore.resolve(entry.getItemType(), entryRow, field.substring(prefix.length())));
            } else {
                values.add(MemoryStore.resolve(type, record, field));
            }
        }
        return values;
    }
}
