// Stand-in for the platform's class DeleteServiceHelper: deletes rows of an entity by filter or by key.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.MemoryStore;

public class DeleteServiceHelper {

    private DeleteServiceHelper() {
    }

    public static int delete(String entityName, QFilter[] filters) {
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityName);
        String pkName = type.getPrimaryKey().getName();
        List<Object> pks = new ArrayList<>();
        for (Map<String, Object> record : MemoryStore.select(entityName, filters, null)) {
            pks.add(record.get(pkName));
        }
        return MemoryStore.delete(entityName, pks);
    }

    public static void delete(MainEntityType type, Object[] pks) {
        MemoryStore.delete(type.getName(), Arrays.asList(pks));
    }
}
