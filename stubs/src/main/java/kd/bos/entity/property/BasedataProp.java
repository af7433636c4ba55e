// Stand-in for the platform's class BasedataProp: a reference to a base-data record, shown by its display property.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;

public class BasedataProp extends DynamicComplexProperty {

    public BasedataProp(String name, String refEntityNumber) {
        super(name, refEntityNumber);
    }
}
