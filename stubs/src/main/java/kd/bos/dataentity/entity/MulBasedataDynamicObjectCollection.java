// Stand-in for the platform's class MulBasedataDynamicObjectCollection: the rows of a multi-select reference, each holding the chosen object in fbasedataid.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class MulBasedataDynamicObjectCollection extends DynamicObjectCollection {
    private static final long serialVersionUID = 1L;

    public MulBasedataDynamicObjectCollection(DynamicObjectType dynamicObjectType, Object parent) {
        super(dynamicObjectType, parent);
    }
}
