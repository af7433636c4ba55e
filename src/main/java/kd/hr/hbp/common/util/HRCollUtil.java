/*
 * Null-safe collection checks.
 */
package kd.hr.hbp.common.util;

import java.util.Collection;

public class HRCollUtil {

    private HRCollUtil() {
    }

    /**
     * Null counts as empty, so a missing collection and an empty one are handled alike.
     */
    public static boolean isEmpty(Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * False for null too.
     */
    public static boolean isNotEmpty(Collection<?> collection) {
        return !isEmpty(collection);
    }
}
