// Stand-in for the platform's class DynamicComplexProperty: a reference to one object of another entity; an id set on it loads that object.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.standin.MemoryStore;

public class DynamicComplexProperty extends DynamicProperty implements IComplexProperty {

    private final String refEntityNumber;

    private DynamicObjectType complexType;

    public DynamicComplexProperty(String name, String refEntityNumber) {
        super(name);
        this.refEntityNumber = refEntityNumber;
    }

    public String getBaseEntityId() {
        return refEntityNumber;
    }

    @Override
    public DynamicObjectType getComplexType() {
        if (complexType == null) {
            complexType = EntityMetadataCache.getDataEntityType(refEntityNumber);
        }
        return complexType;
    }

    @Override
    public Object getDefaultValue(DynamicObject owner) {
        return null;
    }

    @Override
    public Object convertValue(Object value, DynamicObject owner) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        if (value instanceof String && ((String) value).trim().isEmpty() || value instanceof Number && ((Number) value).longValue() == 0L) {
            return null;
        }
        return MemoryStore.loadReference(getComplexType(), value);
    }
}
