// Stand-in for the platform's database: rows per entity keyed by id, all in memory. Rows are kept
// with references as raw ids and loaded with their references as rows (three levels deep).
package kd.bos.orm;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class DataStore {

    private static final int DEPTH = 3;
    private static Map<String, Map<Long, DynamicObject>> tables = new LinkedHashMap<>();
    private static long nextId = 1000001L;

    public static void clear() {
        tables = new LinkedHashMap<>();
        nextId = 1000001L;
    }

    public static synchronized long newId() {
        return nextId++;
    }

    public static Map<String, Map<Long, DynamicObject>> snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new LinkedHashMap<>();
        tables.forEach((entity, rows) -> {
            Map<Long, DynamicObject> table = new LinkedHashMap<>();
            rows.forEach((id, row) -> table.put(id, normalize(row)));
            copy.put(entity, table);
        });
        return copy;
    }

    public static void restore(Map<String, Map<Long, DynamicObject>> snapshot) {
        tables = snapshot;
    }

    public static Map<String, Map<Long, DynamicObject>> tables() {
        return tables;
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    /** Inserts or replaces the row in its entity; a row without id gets a new one. */
    public static void put(DynamicObject row) {
        long id = DynamicObject.toLong(row.getPkValue());
        if (id == 0L) {
            id = newId();
            row.set("id", id);
        } else if (id >= nextId) {
            nextId = id + 1;
        }
        table(row.getDataEntityType().getName()).put(id, normalize(row));
    }

    public static void remove(String entity, long id) {
        table(entity).remove(id);
    }

    /** The stored row of the entity with its references loaded, or null. */
    public static DynamicObject load(String entity, long id) {
        DynamicObject row = table(entity).get(id);
        return row == null ? null : resolve(row, DEPTH);
    }

    /** The referenced row as stored, or a row of that entity holding only its id. */
    public static DynamicObject reference(String entity, long id) {
        DynamicObject row = table(entity).get(id);
        if (row != null) {
            return resolve(row, DEPTH - 1);
        }
        DynamicObject ref = new DynamicObject(MetadataServiceHelper.getDataEntityType(entity));
        ref.set("id", id);
        return ref;
    }

    /** Loaded rows of the entity matching every filter (null filters are skipped). */
    public static List<DynamicObject> query(String entity, QFilter[] filters) {
        List<DynamicObject> result = new ArrayList<>();
        for (DynamicObject stored : new ArrayList<>(table(entity).values())) {
            DynamicObject row = resolve(stored, DEPTH);
            if (QFilter.matchesAll(filters, row)) {
                result.add(row);
            }
        }
        return result;
    }

    private static DynamicObject resolve(DynamicObject stored, int depth) {
        DynamicObject row = new DynamicObject(stored.getDataEntityType());
        stored.getValues().forEach((key, value) -> {
            MainEntityType.Field f = stored.getDataEntityType().getField(key);
            if (f != null && "ref".equals(f.getType()) && value != null) {
                long id = DynamicObject.toLong(value);
                DynamicObject target = table(f.getRefEntity()).get(id);
                if (target != null && depth > 0) {
                    row.getValues().put(key, resolve(target, depth - 1));
                } else {
                    DynamicObject ref = new DynamicObject(MetadataServiceHelper.getDataEntityType(f.getRefEntity()));
                    ref.set("id", id);
                    row.getValues().put(key, ref);
                }
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = new DynamicObjectCollection();
                ((DynamicObjectCollection) value).forEach(entry -> entries.add(resolve(entry, depth)));
                row.getValues().put(key, entries);
            } else {
                row.getValues().put(key, copyValue(value));
            }
        });
        return row;
    }

    /** A copy of the row with its references as raw ids and its entry rows given ids. */
    private static DynamicObject normalize(DynamicObject row) {
        DynamicObject copy = new DynamicObject(row.getDataEntityType());
        row.getValues().forEach((key, value) -> {
            if (value instanceof DynamicObject) {
                long id = DynamicObject.toLong(((DynamicObject) value).getPkValue());
                copy.getValues().put(key, id == 0L ? null : id);
            } else if (value instanceof DynamicObjectCollection) {
                DynamicObjectCollection entries = new DynamicObjectCollection();
                for (DynamicObject entry : (DynamicObjectCollection) value) {
                    if (DynamicObject.toLong(entry.getPkValue()) == 0L) {
                        entry.set("id", newId());
                    }
                    entries.add(normalize(entry));
                }
                copy.getValues().put(key, entries);
            } else {
                copy.getValues().put(key, copyValue(value));
            }
        });
        return copy;
    }

    private static Object copyValue(Object value) {
        if (value instanceof ILocaleString) {
            OrmLocaleValue text = new OrmLocaleValue();
            text.putAll((ILocaleString) value);
            return text;
        }
        if (value instanceof Date) {
            return new Date(((Date) value).getTime());
        }
        return value;
    }
}
