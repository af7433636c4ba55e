/*
 * Argument checks that stop the call with a KDBizException carrying the given message (a format
 * string when arguments follow).
 */
package kd.hr.hbp.common.util;

import org.apache.commons.lang3.StringUtils;

import kd.bos.exception.KDBizException;

public class HRAssert {

    private HRAssert() {
    }

    public static void notEmpty(String value, String message) {
        if (StringUtils.isEmpty(value)) {
            throw new KDBizException(message);
        }
    }

    public static void notNull(Object value, String message, Object... args) {
        if (value == null) {
            throw new KDBizException(args == null || args.length == 0 ? message : String.format(message, args));
        }
    }
}
