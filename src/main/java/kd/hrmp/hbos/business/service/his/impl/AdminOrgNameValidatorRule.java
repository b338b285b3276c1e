/*
 * Runs the shared save validator on the bill alone and turns two of its flags, nameDuplicate and
 * errorName, into messages. The duplicate message names the bill's parent. Both messages can be
 * added for the same bill.
 */
package kd.hrmp.hbos.business.service.his.impl;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hrmp.hbos.business.service.AdminOrgValidatorServiceHelper;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.ValidatorRule;

/**
 * The name: not used by another org under the same parent, and without the reserved "_".
 */
public class AdminOrgNameValidatorRule implements ValidatorRule<DynamicObject, AdminOrgValidContext> {

    @Override
    public void validate(DynamicObject data, AdminOrgValidContext context) {
        // Each rule calls the validator itself, so a chain holding several of these rules runs the
        // helper once per rule.
        Map<String, List<Long>> result = AdminOrgValidatorServiceHelper.validator(new DynamicObject[]{data}, "save");
        if (result.containsKey("nameDuplicate")) {
            context.getErrorList().add(String.format(ResManager.loadKDString("行政组织【%s】下已经存在重名的行政组织，请重新输入！",
                    "AdminOrgNameValidatorRule_0", "hrmp-hbos-business"), data.getString("parent.name")));
        }
        if (result.containsKey("errorName")) {
            context.getErrorList().add(ResManager.loadKDString("名称不能包含_保留字符，请重新输入！",
                    "AdminOrgNameValidatorRule_1", "hrmp-hbos-business"));
        }
    }
}
