// Stand-in for the platform's delete service.
package kd.bos.servicehelper.operation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityNumber, QFilter[] filters) {
        List<DynamicObject> rows = DataStore.query(entityNumber, filters);
        rows.forEach(row -> DataStore.remove(entityNumber, DynamicObject.toLong(row.getPkValue())));
        return rows.size();
    }
}
