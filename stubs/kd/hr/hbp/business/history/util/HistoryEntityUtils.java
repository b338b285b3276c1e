// Stand-in for the HR base layer's history utilities: field names of an entity (its id left out)
// and the id held by a reference field.
package kd.hr.hbp.business.history.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.servicehelper.MetadataServiceHelper;

public class HistoryEntityUtils {

    public static Long getDynamicObjectFieldId(DynamicObject row, String field) {
        return DynamicObject.toLong(row.get(field));
    }

    public static List<String> getFieldsNameList(String entityNumber) {
        return getFieldsNameList(MetadataServiceHelper.getDataEntityType(entityNumber));
    }

    public static List<String> getFieldsNameList(MainEntityType type) {
        return new ArrayList<>(type.getFields().keySet());
    }

    public static String getFieldsNamesString(String entityNumber) {
        List<String> names = getFieldsNameList(entityNumber);
        names.add(0, "id");
        return String.join(",", names);
    }
}
