/*
 * Before a person-role relation is saved, copies its row to the history table using the first
 * entity's id and "index". Other keys and any entities after the first are left to the base class.
 */
package kd.hrmp.hbos.opplugin.web;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.business.service.PersonRoleRelServiceHelper;

public class PersonRolerelSaveOp extends HRDataBaseOp {

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey().toLowerCase();
        if("save".equals(operationKey) || "saveandnew".equals(operationKey)) {
            //保存时同步到历史表
            Long relationId = Long.valueOf(dataEntities[0].get("id").toString());
            PersonRoleRelServiceHelper.syncUpdateRelationsToHisByRowId(relationId, dataEntities[0].getInt("index"));
        }
    }
}
