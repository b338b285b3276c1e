package kd.hrmp.hbos.business.service.his.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.ValidatorChain;
import kd.hrmp.hbos.business.service.his.ValidatorRule;

public class AdminOrgValidatorChain implements ValidatorChain<DynamicObject, AdminOrgValidContext> {

    @Override
    public ValidatorChain<DynamicObject, AdminOrgValidContext> buildChain(ValidatorRule<DynamicObject, AdminOrgValidContext> rule) {
        throw new UnsupportedOperationException("admin orgs");
    }

    @Override
    public void doValidate(DynamicObject data, AdminOrgValidContext context) {
        throw new UnsupportedOperationException("admin orgs");
    }
}
