// Stand-in for the platform's query filter: (property path, operator, value), combined in place
// with and/or from left to right, evaluated over a loaded row. Operators: =, !=, <>, >, >=, <, <=,
// in, not in, like (% as a wildcard). Ids given as numbers or numeric text compare as numbers.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

public class QFilter {

    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter and(QFilter filter) {
        nests.add(new Object[]{"and", filter});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        nests.add(new Object[]{"or", filter});
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public static boolean matchesAll(QFilter[] filters, DynamicObject row) {
        if (filters != null) {
            for (QFilter filter : filters) {
                if (filter != null && !filter.matches(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean matches(DynamicObject row) {
        boolean result = test(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).matches(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    private boolean test(DynamicObject row) {
        Object left = plain(row.get(property));
        switch (cp) {
            case "=":
                return compare(left, value) == 0;
            case "!=":
            case "<>":
                return compare(left, value) != 0;
            case ">":
                return left != null && compare(left, value) > 0;
            case ">=":
                return left != null && compare(left, value) >= 0;
            case "<":
                return left != null && compare(left, value) < 0;
            case "<=":
                return left != null && compare(left, value) <= 0;
            case "in":
                return in(left);
            case "not in":
                return !in(left);
            case "like":
                String pattern = Pattern.quote(String.valueOf(value)).replace("%", "\\E.*\\Q");
                return left != null && String.valueOf(left).matches(pattern);
            default:
                throw new IllegalArgumentException("operator not supported: " + cp);
        }
    }

    private boolean in(Object left) {
        for (Object item : items(value)) {
            if (compare(left, item) == 0) {
                return true;
            }
        }
        return false;
    }

    private static List<Object> items(Object value) {
        List<Object> items = new ArrayList<>();
        if (value instanceof Collection) {
            items.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        return value;
    }

    /** Compares a row value with a filter value; a missing row value reads as 0, "" or false. */
    static int compare(Object left, Object right) {
        right = plain(right);
        if (right instanceof Number || left instanceof Number) {
            BigDecimal r = number(right);
            BigDecimal l = number(left);
            if (l == null || r == null) {
                return l == r ? 0 : 1;
            }
            return l.compareTo(r);
        }
        if (right instanceof Boolean || left instanceof Boolean) {
            return Boolean.compare(DynamicObject.toBoolean(left), DynamicObject.toBoolean(right));
        }
        if (right instanceof Date || left instanceof Date) {
            Date l = DynamicObject.toDate(left);
            Date r = DynamicObject.toDate(right);
            return l == null || r == null ? (l == r ? 0 : 1) : l.compareTo(r);
        }
        String l = left == null ? "" : String.valueOf(left);
        String r = right == null ? "" : String.valueOf(right);
        return l.compareTo(r);
    }

    private static BigDecimal number(Object v) {
        if (v == null) {
            return BigDecimal.ZERO;
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        try {
            String s = String.valueOf(v).trim();
            return new BigDecimal(s.isEmpty() ? "0" : s);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
