// Stand-in for the payroll base's ISWCAppCache: one named app cache (values by key).
package kd.swc.hsbp.common.cache;

public interface ISWCAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value);

    void remove(String key);
}
