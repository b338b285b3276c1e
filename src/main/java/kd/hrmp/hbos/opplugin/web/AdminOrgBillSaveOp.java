/*
 * Saves administrative organization bills through the history facade and, when not called from a
 * service, also writes the bill rows. beginOperationTransaction cancels the default save and sorts
 * the bills into three routes. A bill that already carried an adminorg goes to modify-and-effect
 * when an effective version exists; otherwise it falls back to the same split as new bills. A new
 * bill takes effect now or in the future depending on its effdt. setModelList does that date
 * split, copyFieldsValue moves the submitted values onto the loaded effective version, and
 * getIgnoreKeysSet lists the fields the copy skips.
 */
package kd.hrmp.hbos.opplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hrmp.hbos.business.service.his.AdminOrgEventService;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;
import kd.hrmp.hbos.opplugin.web.validate.AdminOrgBillSaveValidator;

/**
 * 行政组织-单据保存操作插件
 */
public class AdminOrgBillSaveOp extends HRCoreBaseBillOp {

    private static Log logger = LogFactory.getLog(AdminOrgBillSaveOp.class);

    /**
     * Supplies the defaults used when operation variables omit them. A subclass can override this
     * method to point the same save logic at other entity numbers and history type ids.
     */
    protected AdminOrgPageInfoModel getAdminOrgPageInfo() {

        AdminOrgPageInfoModel adminOrgPageInfoModel = new AdminOrgPageInfoModel();

        adminOrgPageInfoModel.setBillEntityNumber("hbos_adminorgbill");
        adminOrgPageInfoModel.setHisEntityTypeId("1010");
        adminOrgPageInfoModel.setAdminOrgPageNumber("hbos_adminorg");
        adminOrgPageInfoModel.setAdminStructPageNumber("hbos_adminstruct");

        return adminOrgPageInfoModel;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        logger.error("AdminOrgBillSaveValidator begin----");
        e.addValidator(new AdminOrgBillSaveValidator());
        logger.error("AdminOrgBillSaveValidator end----");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        logger.error("beginOperationTransaction begin----");
        // The parent transaction logic runs before this method cancels the default operation.
        super.beginOperationTransaction(e);
        OperateOption operateOption = this.operateOption;

        AdminOrgPageInfoModel pageInfoModel = getAdminOrgPageInfo();
        // 单据实体标识
        String billEntityNumber = (String) operateOption.getVariables().getOrDefault("billentitynumber", pageInfoModel.getBillEntityNumber());
        // 单据事件实体标识
        String eventEntityNumber = (String) operateOption.getVariables().getOrDefault("eventEntityNumber", "haos_orgbillchgevent");
        // 实体类型id
        String entityType = (String) operateOption.getVariables().getOrDefault("entitytype", pageInfoModel.getHisEntityTypeId());
        //来源
        String fromService = (String) operateOption.getVariables().getOrDefault("fromservice", "no");
        EntityHistoryFacade facade = new EntityHistoryFacade(entityType, "adminorg");

        // 当前需要操作的单据
        DynamicObject[] bills = e.getDataEntities();

        List<HistoryObjectInfoMdoel> newModelList = new ArrayList<>();
        List<HistoryObjectInfoMdoel> modifyModelList = new ArrayList<>();
        List<HistoryObjectInfoMdoel> featureModelList = new ArrayList<>();
        DynamicObjectCollection newBills = new DynamicObjectCollection();
        DynamicObjectCollection featureBills = new DynamicObjectCollection();
        List<Long> updateOrgIds = Lists.newArrayListWithExpectedSize(16);
        Map<Long, DynamicObject> updateBillMap = Maps.newHashMapWithExpectedSize(bills.length);
        // When the "adminorg" variable is set, every bill without an organization receives that
        // same id. For example, "123" gives each such bill adminorg 123L. When the variable is
        // unset, a fresh id is generated for each bill.
        String orgIdStr = (String) operateOption.getVariables().getOrDefault("adminorg", "");

        for (DynamicObject bill : bills) {
            // This value is read before generateAdminOrgIdIfAbsent fills the field. A bill that
            // arrives without an organization is therefore still classified as new below, even
            // though it now holds an id.
            Object adminorg = bill.get("adminorg");

            generateAdminOrgIdIfAbsent(bill, adminorg, orgIdStr);

            Long typeId = HistoryEntityUtils.getDynamicObjectFieldId(bill, "adminorgtype");
            // For organization types "1020" and "1010", the company field is set to the bill's own
            // adminorg id.
            if (HRStringUtils.equals("1020", typeId.toString()) || HRStringUtils.equals("1010", typeId.toString())) {
                bill.set("company", HistoryEntityUtils.getDynamicObjectFieldId(bill, "adminorg"));
            }

            // 变更原因
            DynamicObject eventDyn = AdminOrgEventService.generateEventDynamicObject(
                    eventEntityNumber, billEntityNumber, bill.getLong("id"), 0L, "C", bill.getLong("changeoper.id"));

            // The model pairs the change event with the bill, and "effdt" is the field that
            // setModelList later reads as the effective date.
            HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(eventDyn, bill, "effdt");
            if (!ObjectUtils.isEmpty(adminorg) && !adminorg.equals(0L)) {
                modifyModelList.add(model);
                Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(bill, "adminorg");
                updateOrgIds.add(orgId);
                // updateBillMap lets the loaded effective versions be matched back to the
                // submitted bill by organization id. If two bills share an organization id, the
                // later one wins in the map.
                updateBillMap.put(orgId, bill);
            } else {
                setModelList(model, newModelList, featureModelList, newBills, featureBills);
            }
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billEntityNumber);
        // The default save is cancelled, so every write in the rest of this method is done
        // explicitly through the facade and serviceHelper.
        e.setCancelOperation(true);
        if (modifyModelList.size() != 0) {
            // 如果存在生效中的版本，则走修改和生效操作，如果不存在才走新增和生效的操作
            // 根据修改的单据，查询生效中的版本数据
            QFilter orgIdFilter = new QFilter("adminorg", "in", updateOrgIds);
            QFilter statusFilter = new QFilter("effectstatus", "=", "1");
            // Only versions whose effectstatus is "1" are loaded. An organization with no such
            // version gets no entry here and is rerouted below.
            DynamicObject[] orgBills = serviceHelper.loadDynamicObjectArray(new QFilter[]{orgIdFilter, statusFilter});
            // 存在生效中的版本才作修改操作，否则就走新增和生效

            List<Long> orgIdList = Lists.newArrayListWithExpectedSize(modifyModelList.size());
            List<String> fieldsNames = HistoryEntityUtils.getFieldsNameList(billEntityNumber);
            // Each loaded effective version takes the submitted values except for the ignored
            // keys. Its own identity, status and audit fields are kept, and it is the version
            // later passed to serviceHelper.update.
            Arrays.stream(orgBills).forEach(orgBill -> {
                Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(orgBill, "adminorg");
                // 将修改的页面值set到生效的版本
                DynamicObject newBill = updateBillMap.get(orgId);
                copyFieldsValue(newBill, orgBill, fieldsNames);
                orgIdList.add(orgId);
            });
            List<HistoryObjectInfoMdoel> newModifyModelList = Lists.newArrayListWithExpectedSize(modifyModelList.size());
            // Organizations missing from orgIdList had no effective version, so their models go
            // through setModelList just like brand-new bills. The rest are modified and made
            // effective.
            modifyModelList.forEach(modifyModel -> {
                DynamicObject bill = modifyModel.getModifiedDynObj();
                Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(bill, "adminorg");
                if (!orgIdList.contains(orgId)) {
                    setModelList(modifyModel, newModelList, featureModelList, newBills, featureBills);
                } else {
                    newModifyModelList.add(modifyModel);
                }
            });
            if (newModifyModelList.size() != 0) {
                facade.batchModifyAndEffectBoDataHis(newModifyModelList);
                // With fromservice other than "no", only the history facade is called and the bill
                // table is left unwritten.
                if (HRStringUtils.equals(fromService, "no")) {
                    serviceHelper.update(orgBills);
                }
            }
        }

        if (newModelList.size() != 0) {
            logger.error("newModelList.size()");
            facade.batchSaveAndEffectBoDataHis(newModelList);
            if (HRStringUtils.equals(fromService, "no")) {
                serviceHelper.save(newBills);
            }
        }

        // 未来生效的数据
        if (featureModelList.size() > 0) {
            facade.batchAddNewBoDataHis(featureModelList);
            if (HRStringUtils.equals(fromService, "no")) {
                serviceHelper.save(featureBills);
            }
        }

        logger.error("beginOperationTransaction end----");
    }

    /**
     * 按生效日期将模型分到当前生效列表或未来生效列表
     *
     * @param model
     * @param newModelList
     * @param featureModelList
     * @param newBills
     * @param featureBills
     */
    private void setModelList(HistoryObjectInfoMdoel model, List<HistoryObjectInfoMdoel> newModelList,
                              List<HistoryObjectInfoMdoel> featureModelList, DynamicObjectCollection newBills, DynamicObjectCollection featureBills) {
        // 获取生效日期字段名
        String effectField = model.getPrepareEffectDateFieldName();
        DynamicObject billDyc = model.getModifiedDynObj();
        Date effectDate = billDyc.getDate(effectField);
        // If dayAfter(effectDate, now) is true, the bill is marked enable "1" and queued as future
        // data. Otherwise, for example an effdt of today or earlier, it is queued to take effect
        // now.
        if (HRDateTimeUtils.dayAfter(effectDate, new Date())) {
            billDyc.set("enable", "1");
            model.setModifiedDynObj(billDyc);
            featureModelList.add(model);
            featureBills.add(billDyc);
        } else {
            newModelList.add(model);
            newBills.add(billDyc);
        }
    }

    /**
     * 生成组织id
     *
     * @param bill
     * @param adminorg
     * @param orgIdStr
     */
	private void generateAdminOrgIdIfAbsent(DynamicObject bill, Object adminorg, String orgIdStr) {
		// Both a missing value and 0L count as no organization. Bills that already carry a
		// non-zero id are left untouched.
		if (ObjectUtils.isEmpty(adminorg) || adminorg.equals(0L)) {
            if (HRStringUtils.isNotEmpty(orgIdStr)) {
                bill.set("adminorg", Long.valueOf(orgIdStr));
            } else {
                bill.set("adminorg", genAdminOrgId());
            }
        }
    }

    /**
     * 将非忽略字段的值复制到目标对象
     *
     * @param fromObj
     * @param toObj
     * @param fieldsNames
     */
    private void copyFieldsValue(DynamicObject fromObj, DynamicObject toObj, List<String> fieldsNames) {
        // The ignore set is rebuilt on every call. Every name in fieldsNames that is not in it is
        // copied from fromObj to toObj, overwriting the target's value.
        Set<String> ignoreKeySet = getIgnoreKeysSet();
        fieldsNames.forEach(fieldsName -> {
            if (!ignoreKeySet.contains(fieldsName)) {
                toObj.set(fieldsName, fromObj.get(fieldsName));
            }
        });
    }

    /**
     * 新增版本时，不需要改变的属性
     */
    public static Set<String> getIgnoreKeysSet() {
        // A new mutable set is returned on each call, so callers may change it without affecting
        // others.
        Set<String> set = new HashSet<>();
        // 单据编号
        set.add("billno");
        // 单据状态
        set.add("billstatus");
        // 生效状态
        set.add("effectstatus");
        // 创建人
        set.add("creator");
        // 创建时间
        set.add("createtime");
        // 审批状态
        set.add("auditstatus");
        // 生效日期
        set.add("eventeffectdate");
        // 变更操作人
        set.add("changeoper");
        // 描述
        set.add("changedesc");
        // 行政组织
        set.add("adminorg");
        // 组织版本索引号
        set.add("structnumber");
        // 数据状态
        set.add("status");
        // 是否启用标识
        set.add("enable");
        return set;
    }

    private static long genAdminOrgId() {
        // Organization ids are drawn from the ORM long-id generator using the "hbss_orgteam" key.
        return ORM.create().genLongId("hbss_orgteam");
    }

}
