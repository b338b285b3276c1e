// Stand-in for the platform's delete check: refuses a row that another stored row references,
// except references from the entities named in the "ignorerefentityids" variable and the "part"
// references of its own sub-class rows.
package kd.bos.service.operation.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.DataStore;

public class BaseDataDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        String ignored = getOption().getVariableValue("ignorerefentityids", "");
        List<String> ignoredEntities = Arrays.asList(ignored.split(","));
        for (ExtendedDataEntity data : getDataEntities()) {
            long id = DynamicObject.toLong(data.getBillPkId());
            for (Map.Entry<String, Map<Long, DynamicObject>> table : DataStore.tables().entrySet()) {
                if (ignoredEntities.contains(table.getKey())) {
                    continue;
                }
                String referrer = table.getValue().values().stream()
                        .filter(row -> !(row.getDataEntityType().getName().equals(entityKey) && DynamicObject.toLong(row.getPkValue()) == id))
                        .filter(row -> references(row, id)).map(DynamicObject::getDataEntityType).map(MainEntityType::getName)
                        .findFirst().orElse(null);
                if (referrer != null) {
                    addErrorMessage(data, String.format("The data is referenced by %s and cannot be deleted.", referrer));
                    break;
                }
            }
        }
    }

    private boolean references(DynamicObject row, long id) {
        for (Map.Entry<String, Object> value : row.getValues().entrySet()) {
            MainEntityType.Field f = row.getDataEntityType().getField(value.getKey());
            if (f != null && "ref".equals(f.getType()) && !f.isPart() && entityKey.equals(f.getRefEntity()) && DynamicObject.toLong(value.getValue()) == id) {
                return true;
            }
            if (value.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject entry : (DynamicObjectCollection) value.getValue()) {
                    if (references(entry, id)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
