// Stand-in for the platform's class DynamicObjectType: the type of a DynamicObject, with its properties and primary key.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collection;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {

    private String name;

    private String alias;

    private LocaleString displayName;

    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    private IDataEntityProperty primaryKey;

    public DynamicObjectType(String name) {
        this.name = name;
        this.alias = name;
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
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public IDataEntityProperty getProperty(String propertyName) {
        return properties.get(propertyName);
    }

    @Override
    public IDataEntityProperty getPrimaryKey() {
        return primaryKey;
    }

    /** Adds a property that belongs to this type; a primary-key property becomes the type's key. */
    public void registerProperty(DynamicProperty property, boolean isPrimaryKey) {
        property.setParent(this);
        property.setOrdinal(properties.size());
        properties.add(property);
        if (isPrimaryKey) {
            primaryKey = property;
        }
    }

    /**
     * A type of the same kind and name that holds only the named properties (and the primary key),
     * as a query with a field list gives back.
     */
    public DynamicObjectType createSubType(Collection<String> propertyNames) {
        Set<String> wanted = propertyNames.stream().map(n -> n.toLowerCase(Locale.ROOT)).collect(Collectors.toSet());
        DynamicObjectType sub = newShell();
        sub.alias = alias;
        sub.displayName = displayName;
        for (IDataEntityProperty property : properties) {
            if (property == primaryKey || wanted.contains(property.getName().toLowerCase(Locale.ROOT))) {
                sub.properties.add(property);
            }
        }
        sub.primaryKey = primaryKey;
        copyShellInfo(sub);
        return sub;
    }

    protected DynamicObjectType newShell() {
        return new DynamicObjectType(name);
    }

    protected void copyShellInfo(DynamicObjectType sub) {
    }

    @Override
    public String toString() {
        return name;
    }
}
