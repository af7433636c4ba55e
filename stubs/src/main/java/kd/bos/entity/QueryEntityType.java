// Stand-in for the platform's class QueryEntityType: a query entity that joins a main entity with others.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class QueryEntityType extends MainEntityType {

    private final List<String> joinEntityNumbers = new ArrayList<>();

    public QueryEntityType(String name) {
        super(name);
    }

    public void addJoinEntity(String entityNumber) {
        joinEntityNumbers.add(entityNumber);
    }

    /** The number of the main entity, the first one joined. */
    public String getEntityName() {
        return joinEntityNumbers.isEmpty() ? getName() : joinEntityNumbers.get(0);
    }

    public MainEntityType getMainEntityType() {
        return EntityMetadataCache.getDataEntityType(getEntityName());
    }

    public List<DynamicObjectType> getAllJoinEntityType() {
        List<DynamicObjectType> types = new ArrayList<>();
        for (String number : joinEntityNumbers) {
            types.add(EntityMetadataCache.getDataEntityType(number));
        }
        return types;
    }
}
