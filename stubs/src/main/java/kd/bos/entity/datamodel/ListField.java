// Stand-in for the platform's class ListField: a column of a list, bound to a field.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class ListField {

    private final String key;

    private IDataEntityProperty srcFieldProp;

    private IDataEntityProperty fieldProp;

    public ListField(String key) {
        this.key = key;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    public void setFieldProp(IDataEntityProperty fieldProp) {
        this.fieldProp = fieldProp;
    }
}
