// Stand-in for the platform's class MulBasedataProp: a multi-select reference; each row holds the chosen record in fbasedataid.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataProp extends DynamicCollectionProperty {

    public MulBasedataProp(String name, DynamicObjectType itemType) {
        super(name, itemType);
    }

    public IComplexProperty getRefBaseProp() {
        return (IComplexProperty) getItemType().getProperties().get("fbasedataid");
    }

    public String getDisplayProp() {
        // Always "name" in this stub, whereas the platform gives the display property set on the
        // field.
        return "name";
    }

    @Override
    protected DynamicObjectCollection newCollection(DynamicObject owner) {
        return new MulBasedataDynamicObjectCollection(getItemType(), owner);
    }
}
