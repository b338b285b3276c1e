/*
 * Deletes administrative organization data directly instead of running the platform's standard
 * delete. onAddValidators swaps the base-data delete check for the organization validator.
 * beginOperationTransaction then cancels the default operation, passes the entity ids to the
 * history facade's batch physical deletion, and removes every bill row whose adminorg is in that
 * id list. Entity type and bill entity number come from operation variables, defaulting to "1010"
 * and "hbos_adminorgbill".
 */
package kd.hrmp.hbos.opplugin.web;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hrmp.hbos.opplugin.web.validate.AdminOrgSaveOpValidator;

/**
 * 行政组织单据删除操作插件
 */
public class AdminOrgBillDeleteOp extends HRCoreBaseBillOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        List<AbstractValidator> validators = e.getValidators();
        AbstractValidator deleteValidator = null;
        // The loop keeps only the last BaseDataDeleteValidator it finds, so if several are
        // registered only that one is removed.
        for (AbstractValidator validator : validators) {
            if (validator instanceof BaseDataDeleteValidator) {
                deleteValidator = validator;
            }
        }
        if (deleteValidator != null) {
            validators.remove(deleteValidator);
        }
        e.addValidator(new AdminOrgSaveOpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        OperateOption operateOption = this.operateOption;

        // Cancelling the default delete means the history and bill deletions below are the only
        // deletions this operation performs.
        e.setCancelOperation(true);

        // 实体类型id
        String entityType = (String) operateOption.getVariables().getOrDefault("entitytype", "1010");
        // 单据实体标识
        String billEntityNumber = (String) operateOption.getVariables().getOrDefault("billentitynumber", "hbos_adminorgbill");

        // 当前需要操作的单据
        DynamicObject[] orgs = e.getDataEntities();
        List<Long> idList = new ArrayList<>();

        Arrays.stream(orgs).forEach(org -> {
            Long orgId = org.getLong("id");
            idList.add(orgId);
        });

        // The same id list is used as history keys and as adminorg values in the bill filter, so
        // entity ids are expected to be organization ids.
        EntityHistoryFacade facade = new EntityHistoryFacade(entityType, "adminorg");
        facade.batchPhysicalDeletionDataHis(idList);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billEntityNumber);
        QFilter idFilter = new QFilter("adminorg", "in", idList);
        serviceHelper.deleteByFilter(new QFilter[]{idFilter});
    }

}
