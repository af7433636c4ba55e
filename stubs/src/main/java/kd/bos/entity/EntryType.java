// Stand-in for the platform's class EntryType: the type of an entry's rows.
package kd.bos.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IEntryType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryType extends DynamicObjectType implements IEntryType {

    public EntryType(String name) {
        super(name);
    }

    @Override
    public IDataEntityProperty getSeqProperty() {
        return getProperties().get("seq");
    }
}
