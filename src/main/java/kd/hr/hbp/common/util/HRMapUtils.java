/*
 * Null-safe map check.
 */
package kd.hr.hbp.common.util;

import java.util.Map;

public class HRMapUtils {

    private HRMapUtils() {
    }

    /**
     * True for a null map as well as for a map with no entries.
     */
    public static boolean isEmpty(Map<?, ?> map) {
        return map == null || map.isEmpty();
    }
}
