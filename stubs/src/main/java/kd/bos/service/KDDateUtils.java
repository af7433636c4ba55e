// Stand-in for the platform's class KDDateUtils: the time zones of the current user and of the system.
package kd.bos.service;

import java.util.TimeZone;

public class KDDateUtils {

    /** System property naming the user's time zone (a TimeZone id); the JVM default when unset. */
    public static final String USER_TIME_ZONE = "kd.standin.userTimeZone";

    /** System property naming the system's time zone (a TimeZone id); the JVM default when unset. */
    public static final String SYS_TIME_ZONE = "kd.standin.sysTimeZone";

    private KDDateUtils() {
    }

    public static TimeZone getUserTimeZone() {
        return zone(USER_TIME_ZONE);
    }

    public static TimeZone getSysTimeZone() {
        return zone(SYS_TIME_ZONE);
    }

    private static TimeZone zone(String property) {
        String id = System.getProperty(property);
        return id == null || id.trim().isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(id.trim());
    }
}
