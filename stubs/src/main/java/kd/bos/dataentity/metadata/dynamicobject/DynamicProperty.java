// Stand-in for the platform's class DynamicProperty: the base of the properties of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DynamicProperty implements IDataEntityProperty {

    private final String name;

    private String alias;

    private LocaleString displayName;

    private IDataEntityType parent;

    private int ordinal;

    /**
     * Always the empty string in this stub, with no setter; the platform's properties carry the
     * table group set in their metadata.
     */
    private String tableGroup = "";

    protected DynamicProperty(String name) {
        this.name = name;
        this.alias = "";
        this.displayName = new LocaleString(name);
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    @Override
    public IDataEntityType getParent() {
        return parent;
    }

    void setParent(IDataEntityType parent) {
        this.parent = parent;
    }

    @Override
    public String getTableGroup() {
        return tableGroup;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    /** The value a new object holds for this property. */
    public abstract Object getDefaultValue(DynamicObject owner);

    /** The value turned into what this property stores. */
    public abstract Object convertValue(Object value, DynamicObject owner);

    @Override
    public String toString() {
        return name;
    }
}
