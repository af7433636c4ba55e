// Stand-in for the platform's interface IComplexProperty: a property holding one referenced object.
package kd.bos.dataentity.metadata;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public interface IComplexProperty extends IDataEntityProperty {
    DynamicObjectType getComplexType();
}
