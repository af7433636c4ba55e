// Stand-in for the platform's interface IFieldHandle: a field that describes how a list shows it.
package kd.bos.entity.property;

import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.list.column.AbstractColumnDesc;

public interface IFieldHandle {
    AbstractColumnDesc getListColumnDesc(ListField listField);
}
