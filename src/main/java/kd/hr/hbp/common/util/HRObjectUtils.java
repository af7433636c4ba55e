/*
 * Object helpers: emptiness of any value (null, empty text, collection, map or array), null-safe
 * equality, a deep copy by serialization, and filling a bean's setters from a map (values are
 * converted to the setter's type, e.g. a JSON integer to a Long; unknown keys are ignored).
 */
package kd.hr.hbp.common.util;

import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.SerializationUtils;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class HRObjectUtils {

    private static final ObjectMapper MAPPER =
        new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private HRObjectUtils() {
    }

    public static boolean isEmpty(Object value) {
        return ObjectUtils.isEmpty(value);
    }

    public static boolean equals(Object a, Object b) {
        return Objects.equals(a, b);
    }

    /** A deep copy of a serializable value (e.g. a HashSet); null stays null. */
    public static Object clone(Object value) {
        return value == null ? null : SerializationUtils.clone((Serializable) value);
    }

    public static void transMapBean(Map<String, Object> map, Object bean) {
        if (map == null || bean == null) {
            return;
        }
        try {
            MAPPER.updateValue(bean, map);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
