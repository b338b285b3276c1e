// Stand-in for the HR base layer's application cache.
package kd.hr.hbp.common.cache;

public interface IHRAppCache {

    <T> T get(String key, Class<T> cls);

    void put(String key, Object value);
}
