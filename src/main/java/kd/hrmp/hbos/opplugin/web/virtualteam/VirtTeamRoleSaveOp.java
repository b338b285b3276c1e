/*
 * Validates role relation saves with a validator built on this plugin's info model. When the
 * operation key is exactly save, it cancels the default batch save in the transaction. Any other
 * key routed here keeps the inherited processing.
 */
package kd.hrmp.hbos.opplugin.web.virtualteam;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;
import kd.hrmp.hbos.opplugin.validator.virtualteam.VirtTeamRoleSaveValidator;

/**
 * @theme: 角色赋编制保存操作插件
 */
public class VirtTeamRoleSaveOp extends HRDataBaseOp {
    protected VirtTeamInfoModel virtTeamInfoModel = new VirtTeamInfoModel();


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new VirtTeamRoleSaveValidator(virtTeamInfoModel));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        String operationKey = e.getOperationKey();
        // The match is case-sensitive; any other key leaves the operation uncancelled.
        if(operationKey.equals("save")){
            // 不走批量保存
            e.setCancelOperation(true);
        }
    }

}
