// Stand-in for the platform's class MainEntityType: the type of an entity's header, with its app and all its fields.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.MulBasedataProp;

public class MainEntityType extends DynamicObjectType {

    private String appId = "";

    private String bizAppNumber = "";

    public MainEntityType(String name) {
        super(name);
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getBizAppNumber() {
        return bizAppNumber;
    }

    public void setBizAppNumber(String bizAppNumber) {
        this.bizAppNumber = bizAppNumber;
    }

    public String getDBRouteKey() {
        // Every entity gives the route key "hr" in this stub, whereas the platform takes each
        // entity's route key from its metadata.
        return "hr";
    }

    public IDataEntityProperty getProperty(String name) {
        return getProperties().get(name);
    }

    /** The fields of the header and of every entry, keyed by field name; entries themselves are not fields. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        collectFields(this, fields);
        return fields;
    }

    private static void collectFields(DynamicObjectType type, Map<String, IDataEntityProperty> fields) {
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof ICollectionProperty && !(property instanceof MulBasedataProp)) {
                collectFields(((ICollectionProperty) property).getItemType(), fields);
            } else if (property != type.getPrimaryKey()) {
                fields.put(property.getName(), property);
            }
        }
    }

    @Override
    protected DynamicObjectType newShell() {
        return new MainEntityType(getName());
    }

    @Override
    protected void copyShellInfo(DynamicObjectType sub) {
        ((MainEntityType) sub).appId = appId;
        ((MainEntityType) sub).bizAppNumber = bizAppNumber;
    }
}
