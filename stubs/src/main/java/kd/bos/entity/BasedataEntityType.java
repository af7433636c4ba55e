// Stand-in for the platform's class BasedataEntityType: the type of a base-data entity, with the property that names a record.
package kd.bos.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class BasedataEntityType extends MainEntityType {

    private String nameProperty = "name";

    public BasedataEntityType(String name) {
        super(name);
    }

    public String getNameProperty() {
        return nameProperty;
    }

    public void setNameProperty(String nameProperty) {
        this.nameProperty = nameProperty;
    }

    @Override
    protected DynamicObjectType newShell() {
        return new BasedataEntityType(getName());
    }

    @Override
    protected void copyShellInfo(DynamicObjectType sub) {
        super.copyShellInfo(sub);
        ((BasedataEntityType) sub).nameProperty = nameProperty;
    }
}
