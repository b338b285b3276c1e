/*
 * Runs the submit-and-change operation on a virtual-team change bill by handing the bill to a
 * change service helper inside the operation transaction. One info model instance goes both to the
 * validator and to the helper call. Before the transaction, the change operator's id is added to
 * the loaded properties. Other operation keys fall to the default branch and get no extra work.
 */
package kd.hrmp.hbos.opplugin.web.virtualteam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.business.service.virtualteam.VirtTeamChangeServiceHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;
import kd.hrmp.hbos.opplugin.validator.virtualteam.VirtTeamChangeSaveOpValidator;

/**
 * @Description 虚拟团队调整单提交调整操作插件
 */
public class VirtTeamChangeSaveOp extends HRDataBaseOp {
    protected VirtTeamInfoModel virtTeamInfoModel = new VirtTeamInfoModel();
    private static final String SUBMIT_AND_CHANGE = "submitandchange";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new VirtTeamChangeSaveOpValidator(virtTeamInfoModel));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        switch (operationKey) {
            case SUBMIT_AND_CHANGE:
                // 提交调整
                submitAndChange(e);
                break;
            default:
                break;
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // 预加载调整事件操作人
        e.getFieldKeys().add("changeoper.id");
    }


    /**
     * @Description 提交调整
     * @see kd.bos.entity.plugin.args.BeginOperationTransactionArgs
     */
    private void submitAndChange(BeginOperationTransactionArgs e) {
        VirtTeamChangeServiceHelper helper = new VirtTeamChangeServiceHelper();
        // Only the first selected entity is passed to the helper; any further selected entities
        // are not submitted by this method.
        DynamicObject changeBill = e.getDataEntities()[0];
        // The application number is read from the operation option's variables and passed, with
        // the plugin's operate option and info model, straight to the helper.
        String appNumber = this.getOption().getVariableValue("appnumber");
        helper.submitAndEffectBillDyList(changeBill, this.operateOption, virtTeamInfoModel, appNumber);
    }
}
