// Stand-in for the platform's class ORM: id generation, entity types and loads by filter.
package kd.bos.orm;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.id.ID;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ORM {

    private ORM() {
    }

    public static ORM create() {
        return new ORM();
    }

    public long genLongId(String entityName) {
        return ID.genLongId();
    }

    public long[] genLongIds(String entityName, int count) {
        return ID.genLongIds(count);
    }

    public long[] genLongIds(IDataEntityType type, int count) {
        return ID.genLongIds(count);
    }

    public MainEntityType getDataEntityType(String entityName) {
        return EntityMetadataCache.getDataEntityType(entityName);
    }

    public DynamicObjectCollection getByFilter(String entityName, QFilter[] filters) {
        DynamicObject[] loaded = BusinessDataServiceHelper.load(entityName, null, filters);
        DynamicObjectCollection result = new DynamicObjectCollection(getDataEntityType(entityName), null);
        java.util.Collections.addAll(result, loaded);
        return result;
    }
}
