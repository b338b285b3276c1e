package kd.hrmp.hbos.business.service.his;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class HBOSOrgHistoryEntityFieldValueConverter {

    public static HBOSOrgHistoryEntityFieldValueConverter getInstance(String entityTypeId, String boField) {
        throw new UnsupportedOperationException("admin orgs");
    }

    public List<DynamicObject> assembleHistoryDynamicObjectToDynamicObject(String billEntityNumber, List<Long> orgIds) {
        throw new UnsupportedOperationException("admin orgs");
    }
}
