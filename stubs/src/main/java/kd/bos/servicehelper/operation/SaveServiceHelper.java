// Stand-in for the platform's class SaveServiceHelper: saves objects into the in-memory store, giving new ones their ids.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.MemoryStore;

public class SaveServiceHelper {

    private SaveServiceHelper() {
    }

    public static Object[] save(DynamicObject[] dataEntities) {
        Object[] pks = new Object[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            MemoryStore.save(dataEntities[i]);
            pks[i] = dataEntities[i].getPkValue();
        }
        return pks;
    }
}
