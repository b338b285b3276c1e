// Stand-in for the HR base layer's data access for one entity, over the in-memory store. Typed
// queries return whole rows with their references loaded; the "original" ones return flat rows
// keyed by the select items.
package kd.hr.hbp.business.servicehelper;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;

public class HRBaseServiceHelper {

    private final String entityName;

    public HRBaseServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(MetadataServiceHelper.getDataEntityType(entityName));
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        // The select list is ignored here, so every row comes back whole with all its fields,
        // whereas the platform's typed query loads only the named properties.
        return DataStore.query(entityName, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject[] query(QFilter[] filters) {
        return query("", filters);
    }

    /** (select, filters, order by) with the order field ascending. */
    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        DynamicObject[] rows = query(selectFields, filters);
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // Only the first word of the order clause is used, so a trailing "desc" is ignored and
            // the sort is always ascending. Values are compared as text, so 10 sorts before 9. The
            // platform's order by honours the direction and the column's type.
            String field = orderBy.trim().split("\\s+")[0];
            Arrays.sort(rows, Comparator.comparing(row -> String.valueOf(row.getString(field))));
        }
        return rows;
    }

    public DynamicObject[] loadDynamicObjectArray(QFilter[] filters) {
        return query("", filters);
    }

    public DynamicObject[] loadDynamicObjectArray(String entityNumber, QFilter[] filters) {
        return new HRBaseServiceHelper(entityNumber).query("", filters);
    }

    public DynamicObject queryOne(Object pk) {
        return DataStore.load(entityName, DynamicObject.toLong(pk));
    }

    public DynamicObject queryOne(String selectFields, Object pk) {
        return queryOne(pk);
    }

    public DynamicObject queryOne(String selectFields, QFilter filter) {
        return queryOne(selectFields, new QFilter[]{filter});
    }

    public DynamicObject queryOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = query(selectFields, filters);
        return rows.length == 0 ? null : rows[0];
    }

    public boolean isExists(QFilter filter) {
        return isExists(new QFilter[]{filter});
    }

    public boolean isExists(QFilter[] filters) {
        return query("", filters).length > 0;
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        List<String> items = Arrays.stream(selectFields.split(",")).map(String::trim).filter(s -> !s.isEmpty())
                .collect(Collectors.toList());
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (DynamicObject row : query(selectFields, filters)) {
            DynamicObject flat = new DynamicObject(row.getDataEntityType());
            for (String item : items) {
                Object value = row.get(item);
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                } else if (value instanceof ILocaleString) {
                    value = ((ILocaleString) value).getLocaleValue();
                }
                flat.getValues().put(item, value);
            }
            result.add(flat);
        }
        return result;
    }

    public DynamicObject[] queryOriginalArray(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters).toArray(new DynamicObject[0]);
    }

    public DynamicObject queryOriginalOne(String selectFields, QFilter filter) {
        DynamicObjectCollection rows = queryOriginalCollection(selectFields, new QFilter[]{filter});
        return rows.isEmpty() ? null : rows.get(0);
    }

    public Object save(DynamicObjectCollection rows) {
        return save(rows.toArray(new DynamicObject[0]));
    }

    public Object save(DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            DataStore.put(row);
        }
        return rows;
    }

    public Object saveOne(DynamicObject row) {
        DataStore.put(row);
        return row;
    }

    public void update(DynamicObject[] rows) {
        save(rows);
    }

    public void updateOne(DynamicObject row) {
        DataStore.put(row);
    }

    public void deleteByFilter(QFilter[] filters) {
        for (DynamicObject row : query("", filters)) {
            DataStore.remove(entityName, DynamicObject.toLong(row.getPkValue()));
        }
    }
}
