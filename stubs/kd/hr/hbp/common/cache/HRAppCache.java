// Stand-in for the HR base layer's application cache: one in-memory map per app.
package kd.hr.hbp.common.cache;

import java.util.HashMap;
import java.util.Map;

public class HRAppCache {

    private static final Map<String, IHRAppCache> CACHES = new HashMap<>();

    public static synchronized IHRAppCache get(String appId) {
        return CACHES.computeIfAbsent(appId, k -> new IHRAppCache() {
            private final Map<String, Object> values = new HashMap<>();

            @Override
            public <T> T get(String key, Class<T> cls) {
                Object value = values.get(key);
                if (value != null && cls == Long.class && !(value instanceof Long)) {
                    value = Long.valueOf(String.valueOf(value));
                }
                return value == null ? null : cls.cast(cls == String.class ? String.valueOf(value) : value);
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }
        });
    }

    public static synchronized void clear() {
        CACHES.clear();
    }
}
