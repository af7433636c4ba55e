// Stand-in for the platform's class BusinessDataServiceHelper: loads entity objects, references coming back as objects.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;

public class BusinessDataServiceHelper {

    private BusinessDataServiceHelper() {
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        DynamicObjectType loadType = MemoryStore.loadType(type, selectProperties);
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> record : MemoryStore.select(entityName, filters, orderBy)) {
            result.add(MemoryStore.toObject(loadType, record));
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters, String orderBy,
                                       int pageIndex, int pageSize) {
        DynamicObject[] all = load(entityName, selectProperties, filters, orderBy);
        int from = Math.min(all.length, pageIndex * pageSize);
        return Arrays.copyOfRange(all, from, Math.min(all.length, from + pageSize));
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        List<DynamicObject> result = new ArrayList<>();
        for (Object pk : pks) {
            Map<String, Object> record = MemoryStore.find(type, pk);
            if (record != null) {
                result.add(MemoryStore.toObject(type, record));
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject dataEntity : load(pks, EntityMetadataCache.getDataEntityType(entityName))) {
            result.put(dataEntity.getPkValue(), dataEntity);
        }
        return result;
    }
}
