/*
 * Stand-in for the HR base platform's IHRAppCache: one application's cache.
 */
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    void put(String key, Object value);

    Object get(String key);

    void remove(String key);
}
