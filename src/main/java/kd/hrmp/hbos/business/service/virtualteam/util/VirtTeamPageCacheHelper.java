/*
 * Reads per-page values from the "odvta" application cache as String or Long.
 */
package kd.hrmp.hbos.business.service.virtualteam.util;

import kd.bos.entity.cache.CacheKeyUtil;
import kd.hr.hbp.common.cache.HRAppCache;

/**
 * 虚拟团队页面缓存：表单在应用缓存中按页面存放的值（如操作状态、预分配的团队id）
 */
public class VirtTeamPageCacheHelper {

    private static final String APP_ID = "odvta";

    public static String getCache(String key, String pageId) {
        return get(key, pageId, String.class);
    }

    public static Long getCacheAsLong(String key, String pageId) {
        return get(key, pageId, Long.class);
    }

    /**
     * 键为 账套id + ".pagecache" + key + ".pageid." + 页面id；无页面id时无值
     */
    private static <T> T get(String key, String pageId, Class<T> cls) {
        if (pageId == null) {
            return null;
        }
        // For key "status" and page "p1" the key is the account id followed by
        // ".pagecachestatus.pageid.p1", with no dot between "pagecache" and the key.
        String pageKey = CacheKeyUtil.getAcctId() + ".pagecache" + key + ".pageid." + pageId;
        return HRAppCache.get(APP_ID).get(pageKey, cls);
    }
}
