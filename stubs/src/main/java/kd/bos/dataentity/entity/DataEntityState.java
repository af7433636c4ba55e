// Stand-in for the platform's class DataEntityState: whether an object came from the database, and which properties were changed since.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {

    private boolean fromDatabase;

    private final Set<IDataEntityProperty> changed = new LinkedHashSet<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
        if (fromDatabase) {
            changed.clear();
        }
    }

    public List<IDataEntityProperty> getBizChangedProperties() {
        return new ArrayList<>(changed);
    }

    void markChanged(IDataEntityProperty property) {
        changed.add(property);
    }
}
