/*
 * fastjson helpers for request bodies: a put that skips a missing key, and a serialisation that
 * writes a value shared by two objects in full in both places instead of as a "$ref" pointer.
 */
package kd.hr.hbp.business.service.query.es;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

public final class FastJsonSafeUtils {

    private FastJsonSafeUtils() {
    }

    public static void putSafe(JSONObject json, String key, Object value) {
        if (key != null) {
            json.put(key, value);
        }
    }

    public static String toJsonStringSafe(Object value) {
        return JSON.toJSONString(value, SerializerFeature.DisableCircularReferenceDetect);
    }
}
