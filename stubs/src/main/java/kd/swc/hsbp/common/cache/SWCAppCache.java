// Stand-in for the payroll base's SWCAppCache: named caches kept in memory; cleared by standin.Host.reset().
package kd.swc.hsbp.common.cache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class SWCAppCache {
    private static final Map<String, Map<String, Object>> CACHES = new ConcurrentHashMap<>();

    private SWCAppCache() {
    }

    /**
     * Caches are plain maps in this JVM only, whereas the platform's app cache is distributed and
     * shared across servers.
     */
    public static ISWCAppCache get(String cacheName) {
        Map<String, Object> values = CACHES.computeIfAbsent(cacheName, k -> Collections.synchronizedMap(new HashMap<>()));
        return new ISWCAppCache() {
            @Override
            public <T> T get(String key, Class<T> type) {
                return type.cast(values.get(key));
            }

            @Override
            public void put(String key, Object value) {
                values.put(key, value);
            }

            @Override
            public void remove(String key) {
                values.remove(key);
            }
        };
    }

    /** Stand-in plumbing: drops every cache. */
    public static void clear() {
        CACHES.clear();
    }
}
