/*
 * Null-safe string checks used across the project. isBlank takes any object, so a raw map value
 * can be tested directly: null or a text of only white space is blank.
 */
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

public class HRStringUtils {

    private HRStringUtils() {
    }

    public static boolean isEmpty(String value) {
        return StringUtils.isEmpty(value);
    }

    public static boolean isNotEmpty(String value) {
        return StringUtils.isNotEmpty(value);
    }

    public static boolean isBlank(Object value) {
        return value == null || StringUtils.isBlank(value.toString());
    }

    public static boolean isNotBlank(String value) {
        return StringUtils.isNotBlank(value);
    }

    public static boolean equals(String a, String b) {
        return StringUtils.equals(a, b);
    }
}
