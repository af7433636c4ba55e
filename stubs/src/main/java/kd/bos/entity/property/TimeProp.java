// Stand-in for the platform's class TimeProp: a time of day held as seconds after midnight.
package kd.bos.entity.property;

import kd.bos.dataentity.entity.DynamicObject;

public class TimeProp extends FieldProp {

    public TimeProp(String name) {
        super(name, Integer.class);
    }

    public Object getBasePropDisplayValue(DynamicObject dataEntity) {
        int seconds = dataEntity.getInt(getName());
        return String.format("%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
