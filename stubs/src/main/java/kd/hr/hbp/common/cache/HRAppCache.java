/*
 * Stand-in for the host platform: an in-memory key/value cache per app.
 */
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class HRAppCache {

    private static final Map<String, HRAppCache> CACHES = new ConcurrentHashMap<>();

    private final Map<String, Object> values = new ConcurrentHashMap<>();

    private HRAppCache() {
    }

    public static HRAppCache get(String app) {
        return CACHES.computeIfAbsent(app, k -> new HRAppCache());
    }

    public <T> T get(String key, Class<T> type) {
        return type.cast(values.get(key));
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public void remove(String key) {
        values.remove(key);
    }
}
