// Stand-in for the platform's class kd.bos.dataentity.utils.ObjectUtils: null-safe equality (arrays by content).
package kd.bos.dataentity.utils;

import java.util.Objects;

public class ObjectUtils {

    private ObjectUtils() {
    }

    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }
}
