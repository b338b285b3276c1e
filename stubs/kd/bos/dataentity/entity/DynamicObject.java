// Stand-in for the platform's data row: values by field of an entity type. A reference holds a row
// of the referenced entity (set takes one or a raw id, which is looked up in the store); dotted
// paths read through references; a key written with dots (a flat query row) is read as it is;
// a row not yet saved has id 0.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;

public class DynamicObject {

    private final MainEntityType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(MainEntityType type) {
        this.type = type;
    }

    public MainEntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    /** The stored values by field, as they are. */
    public Map<String, Object> getValues() {
        return values;
    }

    public Object getPkValue() {
        Object id = values.get("id");
        return id == null ? Long.valueOf(0L) : id;
    }

    public Object get(String path) {
        if (values.containsKey(path)) {
            return values.get(path);
        }
        if ("id".equals(path)) {
            return getPkValue();
        }
        int dot = path.indexOf('.');
        if (dot < 0) {
            if (path.endsWith("_id") && type.getField(path.substring(0, path.length() - 3)) != null) {
                return get(path.substring(0, path.length() - 3) + ".id");
            }
            return null;
        }
        Object ref = values.get(path.substring(0, dot));
        String rest = path.substring(dot + 1);
        if (ref instanceof DynamicObject) {
            return ((DynamicObject) ref).get(rest);
        }
        if (ref != null && "id".equals(rest)) {
            return ref;
        }
        return null;
    }

    public void set(String field, Object value) {
        MainEntityType.Field f = type.getField(field);
        if ("id".equals(field)) {
            values.put(field, value == null ? null : toLong(value));
        } else if (f == null) {
            values.put(field, value);
        } else {
            values.put(field, convert(f, value));
        }
    }

    private static Object convert(MainEntityType.Field f, Object value) {
        if (value == null) {
            return null;
        }
        switch (f.getType()) {
            case "text":
                return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : String.valueOf(value);
            case "ltext":
                return value instanceof ILocaleString ? value : new OrmLocaleValue(String.valueOf(value));
            case "long":
                return value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : toLong(value);
            case "int":
                return (int) toLong(value);
            case "decimal":
                return new BigDecimal(String.valueOf(value));
            case "bool":
                return toBoolean(value);
            case "date":
                return toDate(value);
            case "ref":
                if (value instanceof DynamicObject) {
                    return value;
                }
                long id = toLong(value);
                return id == 0L ? null : DataStore.reference(f.getRefEntity(), id);
            default:
                return value;
        }
    }

    public String getString(String path) {
        Object v = get(path);
        if (v == null) {
            return null;
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        if (v instanceof DynamicObject) {
            return String.valueOf(((DynamicObject) v).getPkValue());
        }
        return String.valueOf(v);
    }

    public long getLong(String path) {
        return toLong(get(path));
    }

    public int getInt(String path) {
        return (int) toLong(get(path));
    }

    public boolean getBoolean(String path) {
        return toBoolean(get(path));
    }

    public Date getDate(String path) {
        return toDate(get(path));
    }

    public DynamicObject getDynamicObject(String path) {
        Object v = get(path);
        if (v instanceof DynamicObject) {
            return (DynamicObject) v;
        }
        MainEntityType.Field f = path.contains(".") ? null : type.getField(path);
        if (v != null && f != null && "ref".equals(f.getType()) && toLong(v) != 0L) {
            return DataStore.reference(f.getRefEntity(), toLong(v));
        }
        return null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String path) {
        Object v = get(path);
        if (v instanceof DynamicObjectCollection) {
            return (DynamicObjectCollection) v;
        }
        DynamicObjectCollection entries = new DynamicObjectCollection();
        if (!path.contains(".")) {
            values.put(path, entries);
        }
        return entries;
    }

    public ILocaleString getLocaleString(String path) {
        Object v = get(path);
        if (v instanceof ILocaleString) {
            return (ILocaleString) v;
        }
        return v == null ? new OrmLocaleValue() : new OrmLocaleValue(String.valueOf(v));
    }

    public static long toLong(Object v) {
        if (v == null) {
            return 0L;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        if (v instanceof Boolean) {
            return (Boolean) v ? 1L : 0L;
        }
        String s = v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : String.valueOf(v).trim();
        if (s == null || s.isEmpty()) {
            return 0L;
        }
        return new BigDecimal(s).longValue();
    }

    public static boolean toBoolean(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue() != 0L;
        }
        return v != null && ("true".equalsIgnoreCase(String.valueOf(v)) || "1".equals(String.valueOf(v)));
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        String s = String.valueOf(v).trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(s.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(s);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + s, e);
        }
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
