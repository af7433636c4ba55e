// Stand-in for the platform's class FlexValueFormatUtils: the display items of a flexible field's value.
package kd.bos.form.flex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.property.FlexProp;

public class FlexValueFormatUtils {

    private FlexValueFormatUtils() {
    }

    /**
     * One map per displayed item, its text under "alias". No flexible dimensions are defined in the
     * stand-in, so a set value shows as its combination id and an unset one shows nothing.
     */
    public static Object getListDisplayValue(DynamicObject dataEntity, FlexProp flexProp, String basePropertyKey) {
        List<Map<String, Object>> items = new ArrayList<>();
        long value = dataEntity.getLong(flexProp.getName());
        if (value != 0L) {
            Map<String, Object> item = new HashMap<>();
            item.put("id", value);
            item.put("alias", String.valueOf(value));
            items.add(item);
        }
        return items;
    }
}
