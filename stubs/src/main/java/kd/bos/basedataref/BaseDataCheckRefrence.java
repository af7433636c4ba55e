// Stand-in for the platform's class BaseDataCheckRefrence: finds the stored records that reference base-data records, through base-data and multi-select fields, also inside entries.
package kd.bos.basedataref;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.standin.MemoryStore;

public class BaseDataCheckRefrence {

    /** One result per given id, keyed by that id; a result is a reference when some stored record points at the id. */
    public Map<Object, BaseDataCheckRefrenceResult> checkRef(BasedataEntityType type, Object[] ids) {
        Map<Object, BaseDataCheckRefrenceResult> results = new LinkedHashMap<>();
        for (Object id : ids) {
            results.put(id, new BaseDataCheckRefrenceResult());
        }
        for (String entityNumber : MemoryStore.entityNumbers()) {
            DynamicObjectType refType = EntityMetadataCache.getDataEntityType(entityNumber);
            for (Map<String, Object> record : MemoryStore.select(entityNumber, null, null)) {
                scan(refType.getName(), refType, record, type.getName(), results);
            }
        }
        return results;
    }

    @SuppressWarnings("unchecked")
    private void scan(String refEntity, DynamicObjectType rowType, Map<String, Object> record, String target,
                      Map<Object, BaseDataCheckRefrenceResult> results) {
        for (IDataEntityProperty property : rowType.getProperties()) {
            Object stored = record.get(property.getName().toLowerCase(Locale.ROOT));
            if (property instanceof ICollectionProperty) {
                DynamicObjectType itemType = ((ICollectionProperty) property).getItemType();
                boolean multiSelect = property instanceof MulBasedataProp
                    && refersTo(((MulBasedataProp) property).getRefBaseProp(), target);
                for (Map<String, Object> row : stored instanceof List ? (List<Map<String, Object>>) stored : Collections.<Map<String, Object>>emptyList()) {
                    if (multiSelect) {
                        mark(results, row.get("fbasedataid"), refEntity, itemType.getAlias(), "fbasedataid");
                    } else if (!(property instanceof MulBasedataProp)) {
                        scan(refEntity, itemType, row, target, results);
                    }
                }
            } else if (refersTo(property, target)) {
                mark(results, stored, refEntity, rowType.getAlias(), property.getAlias());
            }
        }
    }

    private boolean refersTo(Object property, String target) {
        return property instanceof DynamicComplexProperty
            && target.equalsIgnoreCase(((DynamicComplexProperty) property).getBaseEntityId());
    }

    private void mark(Map<Object, BaseDataCheckRefrenceResult> results, Object refId, String refEntity, String table, String column) {
        if (refId == null) {
            return;
        }
        results.forEach((id, result) -> {
            Integer order = MemoryStore.compare(refId, id);
            if (!result.isRefence() && order != null && order == 0) {
                result.setRefenceKey(new BaseDataCheckRefrenceResult.RefenceKey(refEntity, table, column));
            }
        });
    }
}
