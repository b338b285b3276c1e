package kd.hrmp.hbos.business.service.virtualteam.util;

public class VirtTeamPageCacheHelper {

    public static String getCache(String key, String pageId) {
        throw new UnsupportedOperationException("virtual teams");
    }

    public static Long getCacheAsLong(String key, String pageId) {
        throw new UnsupportedOperationException("virtual teams");
    }
}
