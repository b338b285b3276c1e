/*
 * Reads the effDateAfter and curDateAfter flags from the shared save validator for this one bill.
 * It then looks up the org's current history version (datastatus "1") and compares the bill's
 * effdt with that version's bsed. Each failed check adds its own message, so one bill can collect
 * up to three messages.
 */
package kd.hrmp.hbos.business.service.his.impl;

import java.util.Date;
import java.util.Map;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.AdminOrgValidatorServiceHelper;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.ValidatorRule;

/**
 * The dates: the org is established no later than the effective date and today, and the change
 * takes effect no earlier than the org's current version.
 */
public class AdminOrgEffectDateValidatorRule implements ValidatorRule<DynamicObject, AdminOrgValidContext> {

    @Override
    public void validate(DynamicObject data, AdminOrgValidContext context) {
        // The helper maps flag keys to lists of ids. Only whether a key is present is used here;
        // the ids are never read.
        Map<String, List<Long>> result = AdminOrgValidatorServiceHelper.validator(new DynamicObject[]{data}, "save");
        List<String> errors = context.getErrorList();
        if (result.containsKey("effDateAfter")) {
            errors.add(ResManager.loadKDString("组织成立日期不能晚于生效日期，请重新输入！", "AdminOrgEffectDateValidatorRule_0", "hrmp-hbos-business"));
        }
        if (result.containsKey("curDateAfter")) {
            errors.add(ResManager.loadKDString("组织成立日期不能晚于当前日期，请重新输入！", "AdminOrgEffectDateValidatorRule_1", "hrmp-hbos-business"));
        }
        String hisEntity = context.getAdminOrgPageInfoModel().getAdminorgHisPageNumber();
        // Only bsed is queried. When the org has no current history version, current is null and
        // the third check is skipped.
        DynamicObject current = new HRBaseServiceHelper(hisEntity).queryOne("bsed", new QFilter[]{
                new QFilter("bo", "=", HistoryEntityUtils.getDynamicObjectFieldId(data, "adminorg")),
                new QFilter("datastatus", "=", "1")});
        Date effectDate = data.getDate("effdt");
        // The message adds the current version's bsed, formatted by HRDateTimeUtils, so the user
        // sees the earliest date allowed.
        if (current != null && HRDateTimeUtils.dayBefore(effectDate, current.getDate("bsed"))) {
            errors.add(String.format(ResManager.loadKDString("生效日期不能早于组织当前版本的生效日期%s，请重新输入！",
                    "AdminOrgEffectDateValidatorRule_2", "hrmp-hbos-business"), HRDateTimeUtils.formatDate(current.getDate("bsed"))));
        }
    }
}
