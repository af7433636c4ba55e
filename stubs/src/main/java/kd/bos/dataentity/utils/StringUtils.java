// Stand-in for the platform's class kd.bos.dataentity.utils.StringUtils: null-safe string checks and cuts.
package kd.bos.dataentity.utils;

public class StringUtils {

    private StringUtils() {
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNotEmpty(String value) {
        return !isEmpty(value);
    }

    public static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    public static boolean isNotBlank(String value) {
        return !isBlank(value);
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean equalsIgnoreCase(String a, String b) {
        return a == null ? b == null : a.equalsIgnoreCase(b);
    }

    public static String substringBefore(String value, String separator) {
        return org.apache.commons.lang3.StringUtils.substringBefore(value, separator);
    }

    public static String substringAfter(String value, String separator) {
        return org.apache.commons.lang3.StringUtils.substringAfter(value, separator);
    }
}
