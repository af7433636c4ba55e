// Stand-in for the platform's class DateTimeColumnDesc: a list column that shows a date and time.
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;

public class DateTimeColumnDesc extends AbstractColumnDesc {

    private final String fieldName;

    public DateTimeColumnDesc(String fieldName) {
        this.fieldName = fieldName;
    }

    @Override
    public Object getValue(DynamicObject rowData) {
        return rowData.get(fieldName);
    }
}
