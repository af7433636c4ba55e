// Stand-in for the platform's interface Row: one row of a DataSet, read by field name.
package kd.bos.algo;

import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class Row {

    private final Map<String, Integer> index;

    private final List<Object> values;

    Row(Map<String, Integer> index, List<Object> values) {
        this.index = index;
        this.values = values;
    }

    public Object get(String field) {
        Integer at = index.get(field.toLowerCase(Locale.ROOT));
        if (at == null) {
            throw new IllegalArgumentException("The row has no field " + field);
        }
        return values.get(at);
    }

    public Long getLong(String field) {
        Object value = get(field);
        return value == null ? null : (Long) DynamicSimpleProperty.convert(Long.class, value, field);
    }

    public String getString(String field) {
        Object value = get(field);
        return value == null ? null : (String) DynamicSimpleProperty.convert(String.class, value, field);
    }

    public Boolean getBoolean(String field) {
        return (Boolean) DynamicSimpleProperty.convert(Boolean.class, get(field), field);
    }

    public Date getDate(String field) {
        return (Date) DynamicSimpleProperty.convert(Date.class, get(field), field);
    }
}
