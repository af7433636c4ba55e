// Stand-in for the platform's class FieldProp: a field of an entity, with its must-input flag and default value.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty {

    private boolean mustInput;

    private Object defValue;

    public FieldProp(String name, Class<?> propertyType) {
        super(name, propertyType);
    }

    public boolean isMustInput() {
        return mustInput;
    }

    public void setMustInput(boolean mustInput) {
        this.mustInput = mustInput;
    }

    public Object getDefValue() {
        return defValue;
    }

    public void setDefValue(Object defValue) {
        this.defValue = defValue;
    }
}
