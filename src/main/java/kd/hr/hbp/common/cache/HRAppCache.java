/*
 * A named in-memory cache per application: get(appName) returns the application's cache, which
 * keeps values by key for the life of the process.
 */
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCache {

    private static final Map<String, HRAppCache> APP_CACHES = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    public static HRAppCache get(String appName) {
        return APP_CACHES.computeIfAbsent(appName, key -> new HRAppCache());
    }

    public <T> T get(String key, Class<T> type) {
        Object value = values.get(key);
        return type.isInstance(value) ? type.cast(value) : null;
    }

    public void put(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }
}
