package kd.hrmp.hbos.business.service.his;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class AdminOrgRefRecordService {

    public DynamicObject[] queryOrgRefRedByOldOrgId(List<Long> oldOrgIds) {
        throw new UnsupportedOperationException("admin orgs");
    }
}
