/*
 * Saves organisation plans by delegating the transaction step to the base data operation, adding
 * nothing of its own.
 */
package kd.hrmp.hbos.opplugin.web;

import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @Description 组织方案保存
 */
public class AdminOrgPlanSaveOp extends HRDataBaseOp {

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

    }

}
