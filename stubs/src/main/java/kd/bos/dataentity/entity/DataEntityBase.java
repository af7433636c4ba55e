// Stand-in for the platform's class DataEntityBase: the base of data entities, with their key and state.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityType;

public abstract class DataEntityBase {

    public abstract Object getPkValue();

    public abstract IDataEntityType getDataEntityType();

    public abstract DataEntityState getDataEntityState();
}
