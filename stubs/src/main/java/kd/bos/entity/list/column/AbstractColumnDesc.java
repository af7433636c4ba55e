// Stand-in for the platform's class AbstractColumnDesc: how a list column formats a row's value.
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;

public abstract class AbstractColumnDesc {

    private int formaType;

    public void setFormaType(int formaType) {
        this.formaType = formaType;
    }

    public abstract Object getValue(DynamicObject rowData);
}
