/*
 * Handles save, enable, disable and delete of admin organisations through one service helper. In
 * the pre-transaction phase the helper checks the selected orgs; the operation is cancelled when
 * all of them fail, and the returned log ids are stored. In the transaction phase the same
 * operation name and those log ids are passed back to the helper. Operation keys are lowercased
 * first, so case does not matter, and "saveandnew" is treated as "save". Any other key leaves both
 * phases to the base class alone.
 */
package kd.hrmp.hbos.opplugin.web;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.business.service.AdminOrgOperateServiceHelper;
import kd.hrmp.hbos.common.model.AdminOrgOperationResultModel;
import kd.hrmp.hbos.opplugin.web.validate.AdminOrgSaveOpValidator;

public class AdminOrgSaveOp extends HRDataBaseOp {

    /**
     * Filled by setOperationResult in the pre-transaction phase and read in
     * beginOperationTransaction, so the two phases must run on the same instance in that order.
     */
    private List<Long> recLogIdList = new ArrayList<>();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
    	// Set before the validator is added, so the listed entity numbers are already in the
    	// option when validation runs.
    	getOption().setVariableValue("ignorerefentityids",
                "hbos_adminstruct,haos_defmanagestratgy,haos_syncbosorgrec,haos_defmanagestratgy_his,hbss_adminstruct");
        e.addValidator(new AdminOrgSaveOpValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // The base class check runs first, then the helper check for the matching operation.
        super.beforeExecuteOperationTransaction(e);
        AdminOrgOperationResultModel resultModel;
        DynamicObject[] adminOrgObjs = e.getDataEntities();
        String operationKey = e.getOperationKey().toLowerCase();
        if("save".equals(operationKey) || "saveandnew".equals(operationKey)){
            resultModel = AdminOrgOperateServiceHelper.beforeExecuteOperationTransaction(adminOrgObjs, "save");
            setOperationResult(resultModel, e);
        } else if ("enable".equals(operationKey)) {
            resultModel = AdminOrgOperateServiceHelper.beforeExecuteOperationTransaction(adminOrgObjs, "enable");
            setOperationResult(resultModel, e);
        } else if ("disable".equals(operationKey)) {
            resultModel = AdminOrgOperateServiceHelper.beforeExecuteOperationTransaction(adminOrgObjs, "disable");
            setOperationResult(resultModel, e);
        } else if ("delete".equals(operationKey)) {
            resultModel = AdminOrgOperateServiceHelper.beforeExecuteOperationTransaction(adminOrgObjs, "delete");
            setOperationResult(resultModel, e);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey().toLowerCase();
        DynamicObject[] adminOrgObjs = e.getDataEntities();
        if ("save".equals(operationKey) || "saveandnew".equals(operationKey)) {
            // Passes the log ids stored by the pre-transaction phase; if that phase was skipped,
            // the list is still empty.
            AdminOrgOperateServiceHelper.beginOperationTransaction(adminOrgObjs, "save", recLogIdList);
        } else if ("enable".equals(operationKey)) {
            AdminOrgOperateServiceHelper.beginOperationTransaction(adminOrgObjs, "enable", recLogIdList);
        } else if ("disable".equals(operationKey)) {
            AdminOrgOperateServiceHelper.beginOperationTransaction(adminOrgObjs, "disable", recLogIdList);
        } else if ("delete".equals(operationKey)) {
            AdminOrgOperateServiceHelper.beginOperationTransaction(adminOrgObjs, "delete", recLogIdList);
        }
    }

    /**
     * The operation is cancelled only when there are no successes and at least one failure. For
     * example, 2 failed and 1 succeeded means it carries on. The message stored under key 0 is
     * used first; otherwise the last value in map iteration order is used.
     */
    private void setOperationResult(AdminOrgOperationResultModel result, BeforeOperationArgs e){
        if(result.getSuccessOrgIdList().size() == 0 && result.getFaildOrgIdList().size() > 0){
            //全部失败
            e.setCancel(true);
            String message = result.getErrorMessageMap().get(0L);
            if(HRStringUtils.isEmpty(message)){
                Map<Long, String> errorMessageMap = result.getErrorMessageMap();
                for(String msg : errorMessageMap.values()){
                    message = msg;
                }
            }
            e.setCancelMessage(message);
        }
        // Replaced on every call, even when nothing failed.
        this.recLogIdList = result.getRecLogIdList();
    }
}
