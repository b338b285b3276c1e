/*
 * Limits virtual-team deletion to validation: the added validator checks the selection, and the
 * transaction step cancels the default operation so the platform writes nothing here.
 */
package kd.hrmp.hbos.opplugin.web.virtualteam;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.opplugin.validator.virtualteam.VirtTeamDeleteValidator;

public class VirtTeamDeleteOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new VirtTeamDeleteValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //不走逻辑更新数据
        e.setCancelOperation(true);
    }
}
