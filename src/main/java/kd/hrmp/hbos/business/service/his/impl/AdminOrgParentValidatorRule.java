/*
 * Combines the validator's noParent, parentSelf, groupValid, companyValid and ESTABLISH flags with
 * a direct check of the parent's enable field on the bill. The type messages are built from
 * localized type names. Each check runs on its own, so one bill can collect several messages.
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
 * The parent org: present, not the org itself, enabled, of a type allowed above the org's, and
 * established no later than the org.
 */
public class AdminOrgParentValidatorRule implements ValidatorRule<DynamicObject, AdminOrgValidContext> {

    @Override
    public void validate(DynamicObject data, AdminOrgValidContext context) {
        Map<String, List<Long>> result = AdminOrgValidatorServiceHelper.validator(new DynamicObject[]{data}, "save");
        List<String> errors = context.getErrorList();
        if (result.containsKey("noParent")) {
            errors.add(ResManager.loadKDString("上级组织不能为空！", "AdminOrgParentValidatorRule_0", "hrmp-hbos-business"));
        }
        if (result.containsKey("parentSelf")) {
            errors.add(ResManager.loadKDString("组织上级不能为自身！", "AdminOrgParentValidatorRule_1", "hrmp-hbos-business"));
        }
        // This check is made on the bill itself, not by the helper. A missing parent (id 0) is
        // left to the noParent flag. For any other parent, an enable value other than "1",
        // including null, fails.
        if (data.getLong("parent.id") != 0L && !"1".equals(data.getString("parent.enable"))) {
            errors.add(ResManager.loadKDString("上级行政组织必须为已启用状态！", "AdminOrgParentValidatorRule_2", "hrmp-hbos-business"));
        }
        // The three type names are localized one by one and passed to format. In the group
        // message, group appears twice: once as the type and once as an allowed parent.
        String group = ResManager.loadKDString("集团", "AdminOrgParentValidatorRule_3", "hrmp-hbos-business");
        String region = ResManager.loadKDString("区域", "AdminOrgParentValidatorRule_4", "hrmp-hbos-business");
        String company = ResManager.loadKDString("公司", "AdminOrgParentValidatorRule_5", "hrmp-hbos-business");
        if (result.containsKey("groupValid")) {
            errors.add(String.format(ResManager.loadKDString("行政组织类型%s的上级行政组织类型只能为%s、%s，请重新输入！",
                    "AdminOrgParentValidatorRule_6", "hrmp-hbos-business"), group, group, region));
        }
        if (result.containsKey("companyValid")) {
            errors.add(String.format(ResManager.loadKDString("行政组织类型%s的上级行政组织类型只能为%s、%s、%s，请重新输入！",
                    "AdminOrgParentValidatorRule_7", "hrmp-hbos-business"), company, group, region, company));
        }
        if (result.containsKey("ESTABLISH")) {
            errors.add(ResManager.loadKDString("组织成立日期不能早于上级成立日期，请重新输入！", "AdminOrgParentValidatorRule_8", "hrmp-hbos-business"));
        }
    }
}
