package kd.hrmp.hbos.business.service.his;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;

public class AdminOrgChangeService {

    public AdminOrgChangeService(AdminOrgPageInfoModel model) {
    }

    public List<DynamicObject> judgeOrgChangeParent(AdminOrgPageInfoModel model, List<DynamicObject> bills) {
        throw new UnsupportedOperationException("admin orgs");
    }

    public List<DynamicObject> judgeOrgStatusDisabled(AdminOrgPageInfoModel model, List<DynamicObject> bills) {
        throw new UnsupportedOperationException("admin orgs");
    }

    public List<DynamicObject> judgeCrossCompanyDyList(AdminOrgPageInfoModel model, List<DynamicObject> bills) {
        throw new UnsupportedOperationException("admin orgs");
    }
}
