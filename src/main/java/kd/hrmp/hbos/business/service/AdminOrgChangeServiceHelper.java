package kd.hrmp.hbos.business.service;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.utils.OpInvocationParams;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;

public class AdminOrgChangeServiceHelper {

    public AdminOrgChangeServiceHelper(OpInvocationParams params) {
    }

    public void setContext(AdminOrgValidContext context) {
        throw new UnsupportedOperationException("admin orgs");
    }

    public void submitAndEffectBillDyList(AdminOrgPageInfoModel model, DynamicObject[] bills) {
        throw new UnsupportedOperationException("admin orgs");
    }

    public void submitBillDyList(AdminOrgPageInfoModel model, DynamicObject[] bills) {
        throw new UnsupportedOperationException("admin orgs");
    }

    public void auditPassBillDyList(DynamicObject[] bills) {
        throw new UnsupportedOperationException("admin orgs");
    }

    public void unSubmitBillDyList(DynamicObject[] bills) {
        throw new UnsupportedOperationException("admin orgs");
    }

    public void discardBillDyList(DynamicObject[] bills) {
        throw new UnsupportedOperationException("admin orgs");
    }
}
