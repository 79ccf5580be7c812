/*
 * Stand-in for the HR base platform's HRAppCache: an in-memory cache per application name.
 */
package kd.hr.hbp.common.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class HRAppCache {

    private static final Map<String, IHRAppCache> CACHES = new ConcurrentHashMap<>();

    public static IHRAppCache get(String appName) {
        return CACHES.computeIfAbsent(appName, name -> {
            Map<String, Object> entries = new ConcurrentHashMap<>();
            return new IHRAppCache() {
                @Override
                public void put(String key, Object value) {
                    entries.put(key, value);
                }

                @Override
                public Object get(String key) {
                    return entries.get(key);
                }

                @Override
                public void remove(String key) {
                    entries.remove(key);
                }
            };
        });
    }
}
