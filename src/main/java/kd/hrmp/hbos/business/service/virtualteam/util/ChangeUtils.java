package kd.hrmp.hbos.business.service.virtualteam.util;

import java.util.List;

public class ChangeUtils {

    public static String changeListToString(List<String> fields) {
        throw new UnsupportedOperationException("virtual teams");
    }

    public static Object handleILocaleString(Object value) {
        throw new UnsupportedOperationException("virtual teams");
    }

    public static boolean compareObject(Object first, Object second) {
        throw new UnsupportedOperationException("virtual teams");
    }
}
