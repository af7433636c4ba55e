// Stand-in for the platform's class kd.bos.orm.util.StringUtils: null-safe string checks.
package kd.bos.orm.util;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean endsWithIgnoreCase(String value, String suffix) {
        return org.apache.commons.lang3.StringUtils.endsWithIgnoreCase(value, suffix);
    }
}
