package kd.hrmp.hbos.business.service.his.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.ValidatorRule;

public class AdminOrgPrimaryModuleValidatorRule implements ValidatorRule<DynamicObject, AdminOrgValidContext> {

    @Override
    public void validate(DynamicObject data, AdminOrgValidContext context) {
        throw new UnsupportedOperationException("admin orgs");
    }
}
