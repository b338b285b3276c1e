/*
 * Validates admin organization change bills for the save and submitandchange operations by running
 * a chain of rule objects on each bill and, for submitandchange, extra batch checks through
 * AdminOrgChangeService. validate builds the invocation params from the operation option first.
 * Save then checks only the first entity, while submitandchange checks every entity and then the
 * batch. Each per-bill run creates a fresh context that the rules fill with errors, which are
 * copied onto the bill. Whether the primary-module, parent and cross-company checks run depends on
 * the fromChangedBill variable and on whether the call is a self call or comes from a service.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.his.AdminOrgChangeService;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.ValidatorChain;
import kd.hrmp.hbos.business.service.his.impl.AdminOrgEffectDateValidatorRule;
import kd.hrmp.hbos.business.service.his.impl.AdminOrgNameValidatorRule;
import kd.hrmp.hbos.business.service.his.impl.AdminOrgNumberValidatorRule;
import kd.hrmp.hbos.business.service.his.impl.AdminOrgParentValidatorRule;
import kd.hrmp.hbos.business.service.his.impl.AdminOrgPrimaryModuleValidatorRule;
import kd.hrmp.hbos.business.service.his.impl.AdminOrgValidatorChain;
import kd.hrmp.hbos.business.service.his.utils.OpInvocationParams;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;

/**
 * @Description ：行政组织变更单保存操作校验
 */
public class AdminOrgChangeBillSaveOpValidator extends AbstractValidator {

    /**
     * Set once in the constructor and passed to every rule context and service call.
     */
    private AdminOrgPageInfoModel adminOrgPageInfoModel;
    /**
     * Replaced by each per-bill validation, so after a batch it holds the last bill's context,
     * which getContext returns.
     */
    private AdminOrgValidContext context;
    /**
     * Rebuilt on every validate call before any bill is checked; the per-bill code reads it.
     */
    private OpInvocationParams opParams;

    public AdminOrgChangeBillSaveOpValidator(AdminOrgPageInfoModel adminOrgPageInfo){
        this.adminOrgPageInfoModel = adminOrgPageInfo;
    }

    /**
     * Returns a new empty model and does not read the model given to the constructor.
     */
    protected AdminOrgPageInfoModel getAdminOrgPageInfo(){
        return new AdminOrgPageInfoModel();
    }

    @Override
    public void validate() {
        // 执行实体，后台得到数据包
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // 执行操作标识
        String operateKey = this.getOperateKey();
        opParams = OpInvocationParams.create(this.getOption());
        String pageOrgchangebillNumber = adminOrgPageInfoModel.getAdminOrgchangeBillPageNumber();
        switch (operateKey) {
            case "save":
                // On save only index 0 is validated, so other entities in the batch get no checks
                // from this validator.
                validateOpSave(dataEntities[0], pageOrgchangebillNumber);
                break;
            case "submitandchange":
                validateOpSave(dataEntities, pageOrgchangebillNumber);
                break;
            default:
                break;
        }
    }

    private void validateOpSave(ExtendedDataEntity[] dataEntities, String entityKey) {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            validateOpSave(extendedDataEntity, entityKey);
        }
        String fromSource = (String)this.getOption().getVariables().get("fromChangedBill");
        //提交单据的整体校验
        AdminOrgChangeService service = new AdminOrgChangeService(this.adminOrgPageInfoModel);
        // Keys entities by bill id; Collectors.toMap throws if two entities share an id.
        Map<Long, ExtendedDataEntity> billIdAndDyMap = Arrays.stream(dataEntities).collect(Collectors.toMap(entity -> entity.getDataEntity().getLong("id"), Function.identity()));
        List<DynamicObject> billDyList = billIdAndDyMap.values().stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
        //1.校验变更上级的行政组织是否已禁用
        List<DynamicObject> orgChangeParentBillDyList = service.judgeOrgChangeParent(adminOrgPageInfoModel, billDyList);
        // Only bills that change the parent are checked for disabled status, and each matching
        // bill id gets an error.
        List<Long> disabledOrgBillIdList = service.judgeOrgStatusDisabled(adminOrgPageInfoModel, orgChangeParentBillDyList).stream().map(bill -> bill.getLong("id")).collect(Collectors.toList());
        billIdAndDyMap.entrySet().forEach(entry -> {
            if (disabledOrgBillIdList.contains(entry.getKey())) {
                addErrorMessage(entry.getValue(), ResManager.loadResFormat("当前组织已禁用，不允许修改上级组织。", "AdminOrgChangeBillSaveOpValidator_1", "hrmp-hbos-opplugin"));
            }
        });
        //2.校验行政组织异动单中行政组织和上级行政组织是否在同一公司下
        if (HRStringUtils.equals(entityKey, fromSource) || !opParams.isSelfCall()) {
            return;
        }
        List<DynamicObject> judgeDepMoveToOther = service.judgeCrossCompanyDyList(adminOrgPageInfoModel, billDyList);
        Set<Long> billIdSet = judgeDepMoveToOther.stream().map(bill -> bill.getLong("id")).collect(Collectors.toSet());
        billIdAndDyMap.entrySet().stream()
                .filter(entry -> billIdSet.contains(entry.getKey()))
                .map(Map.Entry::getValue)
                .forEach(dataEntity -> addErrorMessage(dataEntity, ResManager.loadResFormat("【上级行政组织】请填写所在公司范围内的上级行政组织。", "AdminOrgChangeBillSaveOpValidator_0", "hrmp-hbos-opplugin")));
    }

    private void validateOpSave(ExtendedDataEntity dataEntityExt, String entityKey) {
        String fromSource = (String)this.getOption().getVariables().get("fromChangedBill");
        DynamicObject changeBillDy = dataEntityExt.getDataEntity();
        // 执行校验器
        ValidatorChain<DynamicObject, AdminOrgValidContext> chain = new AdminOrgValidatorChain();
        // A new context per bill keeps one bill's errors off the next.
        context = new AdminOrgValidContext(opParams);
        context.setOperateOptionMap(this.getOption().getVariables());
        context.setAdminOrgPageInfoModel(adminOrgPageInfoModel);// 设置配置信息
        // 校验是否行政组织变更单据
        if (!HRStringUtils.equals(entityKey, fromSource) && opParams.isSelfCall()) {
            chain.buildChain(new AdminOrgPrimaryModuleValidatorRule());
            chain.buildChain(new AdminOrgParentValidatorRule());
        }
        if (opParams.isFromService()) {
            chain.buildChain(new AdminOrgParentValidatorRule());
        }
        // Name, effective-date and number rules always run, after any rules added above.
        chain.buildChain(new AdminOrgNameValidatorRule()).buildChain(new AdminOrgEffectDateValidatorRule()).buildChain(new AdminOrgNumberValidatorRule());
        chain.doValidate(changeBillDy, context);
        // Each error string from the chain becomes a separate error on this bill.
        if (!CollectionUtils.isEmpty(context.getErrorList())) {
            context.getErrorList().stream().forEach( error -> {
                addErrorMessage(dataEntityExt, error);
            });
        }
    }


    public AdminOrgValidContext getContext() {
        return context;
    }
}
