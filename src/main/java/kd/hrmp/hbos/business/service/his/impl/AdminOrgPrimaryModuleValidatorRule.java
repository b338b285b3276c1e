/*
 * Reads the bill's adminorg id and looks it up in the org entity named by the context's page
 * model. An id of 0 fails without any query. An id with no stored row also fails. Both cases add
 * the same single message.
 */
package kd.hrmp.hbos.business.service.his.impl;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.ValidatorRule;

/**
 * A change bill changes an admin org of this module: its org must be a stored admin org.
 */
public class AdminOrgPrimaryModuleValidatorRule implements ValidatorRule<DynamicObject, AdminOrgValidContext> {

    @Override
    public void validate(DynamicObject data, AdminOrgValidContext context) {
        long orgId = HistoryEntityUtils.getDynamicObjectFieldId(data, "adminorg");
        // The entity name comes from the context, so the lookup uses whichever page model the
        // caller set.
        String orgEntity = context.getAdminOrgPageInfoModel().getAdminOrgPageNumber();
        if (orgId == 0L || new HRBaseServiceHelper(orgEntity).queryOne(orgId) == null) {
            context.getErrorList().add(ResManager.loadKDString("变动的组织不是已有的行政组织，请重新选择。",
                    "AdminOrgPrimaryModuleValidatorRule_0", "hrmp-hbos-business"));
        }
    }
}
