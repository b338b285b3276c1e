/*
 * Decides whether two field values count as unchanged: compareObject first reduces each value
 * through plain, then compares numbers by value, dates by instant and anything else with equals.
 */
package kd.hrmp.hbos.business.service.virtualteam.util;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * 变更比较工具：把单据与当前数据的字段值化为可比较的形式后逐一比较
 */
public class ChangeUtils {

    /**
     * 字段列表转为查询字段串
     */
    public static String changeListToString(List<String> fields) {
        return String.join(",", fields);
    }

    /**
     * 多语言文本取当前语言的值，其余原样返回
     */
    public static Object handleILocaleString(Object value) {
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
    }

    /**
     * 两个值是否相同：引用按id，数值按大小，日期按时间；空值与空串视为相同
     */
    public static boolean compareObject(Object first, Object second) {
        Object a = plain(first);
        Object b = plain(second);
        if (a == null || b == null) {
            return a == b;
        }
        if (a instanceof Number && b instanceof Number) {
            // Comparing the string forms as BigDecimal makes Integer 5 equal 5L, and 5.0 equal
            // 5.00, which equals would reject.
            return new BigDecimal(String.valueOf(a)).compareTo(new BigDecimal(String.valueOf(b))) == 0;
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        // Values of mixed types, such as 5L and "5", fall through to equals and count as
        // different.
        return a.equals(b);
    }

    private static Object plain(Object value) {
        Object v = handleILocaleString(value);
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        // Empty strings become null so that "" and null compare equal; a string of spaces is kept
        // as it is.
        if (v instanceof String && ((String) v).isEmpty()) {
            return null;
        }
        return v;
    }
}
