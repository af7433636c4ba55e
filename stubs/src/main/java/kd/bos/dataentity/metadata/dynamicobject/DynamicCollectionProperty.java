// Stand-in for the platform's class DynamicCollectionProperty: a collection of rows of an item type, such as an entry.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;

public class DynamicCollectionProperty extends DynamicProperty implements ICollectionProperty {

    private final DynamicObjectType itemType;

    public DynamicCollectionProperty(String name, DynamicObjectType itemType) {
        super(name);
        this.itemType = itemType;
    }

    @Override
    public DynamicObjectType getItemType() {
        return itemType;
    }

    @Override
    public Object getValueFast(Object dataEntity) {
        return getValue(dataEntity);
    }

    protected DynamicObjectCollection newCollection(DynamicObject owner) {
        return new DynamicObjectCollection(itemType, owner);
    }

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return newCollection(owner);
    }

    @Override
    public Object convertValue(Object value, DynamicObject owner) {
        if (value instanceof DynamicObjectCollection) {
            return value;
        }
        DynamicObjectCollection rows = newCollection(owner);
        if (value instanceof Collection) {
            for (Object row : (Collection<?>) value) {
                rows.add((DynamicObject) row);
            }
        }
        return rows;
    }
}
