/*
 * Asks the shared save validator about this bill alone. It adds one message when the result holds
 * the numberDuplicate key; the ids under that key are not read.
 */
package kd.hrmp.hbos.business.service.his.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hrmp.hbos.business.service.AdminOrgValidatorServiceHelper;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.ValidatorRule;

/**
 * The number is not used by another org.
 */
public class AdminOrgNumberValidatorRule implements ValidatorRule<DynamicObject, AdminOrgValidContext> {

    @Override
    public void validate(DynamicObject data, AdminOrgValidContext context) {
        // The helper sees only this bill, passed as a one-element array.
        if (AdminOrgValidatorServiceHelper.validator(new DynamicObject[]{data}, "save").containsKey("numberDuplicate")) {
            context.getErrorList().add(ResManager.loadKDString("编码重复，请重新输入！",
                    "AdminOrgNumberValidatorRule_0", "hrmp-hbos-business"));
        }
    }
}
