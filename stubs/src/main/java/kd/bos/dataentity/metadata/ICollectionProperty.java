// Stand-in for the platform's interface ICollectionProperty: a property holding a collection of rows.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface ICollectionProperty extends IDataEntityProperty {
    DynamicObjectType getItemType();

    Object getValueFast(Object dataEntity);
}
