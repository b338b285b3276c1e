/*
 * Runs the save-type operations of an administrative organization change bill. When validators are
 * added, it builds a page-info model of entity numbers and id mappings, keeps it in a field and
 * gives it to a new validator. When the transaction begins, it copies three values from that model
 * into the operation option and passes the bill rows to a service helper chosen by the operation
 * key. The transaction step reads the stored model, so it depends on onAddValidators having run
 * first.
 */
package kd.hrmp.hbos.opplugin.web.his;

import com.google.common.collect.Maps;

import java.util.Map;
import java.util.Optional;

import kd.bos.context.RequestContext;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.business.service.AdminOrgChangeServiceHelper;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.business.service.his.utils.OpInvocationParams;
import kd.hrmp.hbos.business.service.position.PositionModelService;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;
import kd.hrmp.hbos.opplugin.web.validate.AdminOrgChangeBillSaveOpValidator;

/**
 * 行政组织变动单保存操作插件
 */
public class AdminOrgChangeBillSaveOp extends HRDataBaseOp {

    private AdminOrgChangeBillSaveOpValidator validator;
    private AdminOrgPageInfoModel adminOrgPageInfoModel;
    private void initAdminOrgPageInfo(AdminOrgPageInfoModel adminOrgPageInfoModel){
        this.adminOrgPageInfoModel = adminOrgPageInfoModel;
    }

    /**
     * Builds a new model on each call, from constant entity numbers plus defaults from the
     * work-role and position services. Being protected, a subclass can override it to point the
     * same flow at other entities.
     */
    protected AdminOrgPageInfoModel getAdminOrgPageInfo(){
        AdminOrgPageInfoModel model = new AdminOrgPageInfoModel();
        model.setWorkRolesPageInfoModel(WorkRoleServiceHelper.getDefaultModel());
        model.setPositionPageInfoModel(PositionModelService.getPositionPageInfo());
        model.setBillEntityNumber("hbos_adminorgbill");
        model.setHisEntityTypeId("1010");
        model.setAdminOrgPageNumber("hbos_adminorg");
        model.setAdminStructPageNumber("hbos_adminstruct");
        // Four fixed key-to-page-id pairs, sized up front so the map holds all four entries.
        Map<String,String> relatePageIdMap = Maps.newHashMapWithExpectedSize(4);
        relatePageIdMap.put("1010","1010");
        relatePageIdMap.put("1020","1100");
        relatePageIdMap.put("1030","1120");
        relatePageIdMap.put("1040","1110");
        model.setRelatePageIdMap(relatePageIdMap);
        model.setAdminSelectorgtype("hbos_selectorgtype");
        model.setAdminOrgchangeBillPageNumber("haos_orgchangebill");
        model.setAdminorgHisPageNumber("haos_adminorghis");
        model.setAdminstructhisPageNumber("haos_adminstructhis");
        model.setOrgbillchgeventPageNumber("haos_orgbillchgevent");
        return model;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator and beginOperationTransaction share this one model instance.
        AdminOrgPageInfoModel orgPageInfoModel = getAdminOrgPageInfo();
        initAdminOrgPageInfo(orgPageInfoModel);
        this.validator = new AdminOrgChangeBillSaveOpValidator(orgPageInfoModel);
        e.addValidator(this.validator);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        RequestContext.getOrCreate();
        final String operationKey = e.getOperationKey();
        // These variables are written before OpInvocationParams.create reads operateOption below,
        // so the helper sees them.
        operateOption.setVariableValue("billentitynumber",adminOrgPageInfoModel.getAdminOrgchangeBillPageNumber());
        operateOption.setVariableValue("eventEntityNumber",adminOrgPageInfoModel.getOrgbillchgeventPageNumber());
        operateOption.setVariableValue("entitytype",adminOrgPageInfoModel.getHisEntityTypeId());
        AdminOrgChangeServiceHelper helper = new AdminOrgChangeServiceHelper(OpInvocationParams.create(this.operateOption));
        // If no validator was created, the helper gets a null context instead of failing on the
        // method reference.
        helper.setContext(Optional.ofNullable(this.validator).map(AdminOrgChangeBillSaveOpValidator::getContext).orElse(null));
        // Only the five listed keys do anything; any other key leaves the rows untouched. The last
        // three cases do not receive the page-info model.
        switch (operationKey){
            case "submitandchange":
                helper.submitAndEffectBillDyList(adminOrgPageInfoModel,e.getDataEntities());
                break;
            case "submit":
                helper.submitBillDyList(adminOrgPageInfoModel,e.getDataEntities());
                break;
            case "auditpass":
                helper.auditPassBillDyList(e.getDataEntities());
                break;
            case "unsubmit":
                helper.unSubmitBillDyList(e.getDataEntities());
                break;
            case "undochange":
                helper.discardBillDyList(e.getDataEntities());
                break;
            default:
                break;
        }
    }
}
