/*
 * Null-safe array check.
 */
package kd.hr.hbp.common.util;

public class HRArrayUtils {

    private HRArrayUtils() {
    }

    /**
     * True for a null array too, so callers skip their own null check.
     */
    public static boolean isEmpty(Object[] array) {
        return array == null || array.length == 0;
    }
}
