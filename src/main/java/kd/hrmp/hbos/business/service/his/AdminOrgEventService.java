package kd.hrmp.hbos.business.service.his;

import kd.bos.dataentity.entity.DynamicObject;

public class AdminOrgEventService {

    public static DynamicObject generateEventDynamicObject(String eventEntityNumber, String billEntityNumber,
            Long billId, Long relatedId, String status, Long changeOperId) {
        throw new UnsupportedOperationException("admin orgs");
    }
}
