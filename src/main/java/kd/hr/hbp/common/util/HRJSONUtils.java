/*
 * Writes an object as JSON text (Jackson), e.g. an init result message before it is published.
 */
package kd.hr.hbp.common.util;

import java.io.IOException;

import com.fasterxml.jackson.databind.ObjectMapper;

public class HRJSONUtils {

    private static final ObjectMapper MAPPER = new ObjectMapper();

    private HRJSONUtils() {
    }

    public static String toString(Object value) throws IOException {
        return MAPPER.writeValueAsString(value);
    }
}
