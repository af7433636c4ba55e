// Stand-in for the platform's class DynamicObject: a row of an entity, with values kept per property and converted to the property's type on set.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.exception.ORMArgInvalidException;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class DynamicObject extends DataEntityBase {

    private final DynamicObjectType type;

    private final Map<String, Object> values = new HashMap<>();

    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty property : type.getProperties()) {
            values.put(property.getName(), ((DynamicProperty) property).getDefaultValue(this));
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    @Override
    public IDataEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public Object getPkValue() {
        IDataEntityProperty primaryKey = type.getPrimaryKey();
        if (primaryKey != null) {
            return values.get(primaryKey.getName());
        }
        return type.getProperties().containsKey("id") ? get("id") : null;
    }

    public Object get(String name) {
        IDataEntityProperty property = type.getProperties().get(name);
        if (property != null) {
            return values.get(property.getName());
        }
        IComplexProperty reference = referenceOfIdKey(name);
        if (reference != null) {
            DynamicObject referenced = (DynamicObject) values.get(reference.getName());
            return referenced == null ? 0L : referenced.getPkValue();
        }
        throw unknown(name);
    }

    public Object get(IDataEntityProperty property) {
        return get(property.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty property = type.getProperties().get(name);
        if (property == null) {
            IComplexProperty reference = referenceOfIdKey(name);
            if (reference == null) {
                throw unknown(name);
            }
            property = reference;
        }
        Object converted = ((DynamicProperty) property).convertValue(value, this);
        Object old = values.put(property.getName(), converted);
        if (!sameValue(old, converted)) {
            state.markChanged(property);
        }
    }

    public void set(IDataEntityProperty property, Object value) {
        set(property.getName(), value);
    }

    public long getLong(String name) {
        return (Long) DynamicSimpleProperty.convert(Long.class, get(name), name);
    }

    public int getInt(String name) {
        return (Integer) DynamicSimpleProperty.convert(Integer.class, get(name), name);
    }

    public boolean getBoolean(String name) {
        return (Boolean) DynamicSimpleProperty.convert(Boolean.class, get(name), name);
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : (String) DynamicSimpleProperty.convert(String.class, value, name);
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public BigDecimal getBigDecimal(String name) {
        return (BigDecimal) DynamicSimpleProperty.convert(BigDecimal.class, get(name), name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObject getDynamicObject(IDataEntityProperty property) {
        return (DynamicObject) get(property);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private IComplexProperty referenceOfIdKey(String name) {
        if (name != null && name.endsWith("_id")) {
            IDataEntityProperty property = type.getProperties().get(name.substring(0, name.length() - 3));
            if (property instanceof IComplexProperty) {
                return (IComplexProperty) property;
            }
        }
        return null;
    }

    private ORMArgInvalidException unknown(String name) {
        return new ORMArgInvalidException(String.format("The entity %s has no property %s.", type.getName(), name));
    }

    private static boolean sameValue(Object old, Object value) {
        if (old instanceof Date && value instanceof Date) {
            return ((Date) old).getTime() == ((Date) value).getTime();
        }
        if (old instanceof BigDecimal && value instanceof BigDecimal) {
            return ((BigDecimal) old).compareTo((BigDecimal) value) == 0;
        }
        if (old instanceof DynamicObject && value instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) old).getPkValue(), ((DynamicObject) value).getPkValue());
        }
        return Objects.equals(old, value);
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(type.getName()).append('{');
        String separator = "";
        for (IDataEntityProperty property : type.getProperties()) {
            Object value = values.get(property.getName());
            if (value instanceof DynamicObject) {
                value = ((DynamicObject) value).getPkValue();
            }
            text.append(separator).append(property.getName()).append('=').append(value);
            separator = ", ";
        }
        return text.append('}').toString();
    }
}
