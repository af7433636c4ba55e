// Stand-in for the platform's class LogORM: writes log rows; here they go into the same in-memory store as other rows.
package kd.bos.logorm;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.MemoryStore;

public class LogORM {

    private LogORM() {
    }

    public static LogORM create() {
        return new LogORM();
    }

    /** Stores each row in its entity's table, giving rows without an id a new one. */
    public void insert(List<DynamicObject> rows) {
        for (DynamicObject row : rows) {
            MemoryStore.save(row);
        }
    }
}
