/*
 * Validates a virtual-team change bill for the submit-and-change operation, checking only the
 * first entity of the batch. The info model passed to the constructor supplies the base and
 * structure page entity numbers that the status and name checks query. Seven checks run in a fixed
 * order, and each adds a non-fatal error, so one save can report several problems. They require
 * the stored team to be enabled, keep the dates in order against today and the establishment date,
 * keep the name unique among siblings, and require at least one shared field to differ from the
 * current history record.
 */
package kd.hrmp.hbos.opplugin.validator.virtualteam;

import com.google.common.collect.Lists;

import java.util.Collection;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.virtualteam.util.ChangeUtils;
import kd.hrmp.hbos.business.service.virtualteam.util.OrgBillConvertHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * 变更保存操作校验器
 *
 *
 */
public class VirtTeamChangeSaveOpValidator extends AbstractValidator {
    /**
     * 虚拟团队信息模型
     */
    protected VirtTeamInfoModel virtTeamInfoModel;

    /**
     * Operation key that triggers the checks; every other key leaves the bill unchecked.
     */
    private static final String SUBMIT_AND_CHANGE = "submitandchange";

    /**
     * The model is kept as given and read by the status and name checks for the page entity
     * numbers they query.
     */
    public VirtTeamChangeSaveOpValidator(VirtTeamInfoModel virtTeamInfoModel) {
        this.virtTeamInfoModel = virtTeamInfoModel;
    }

    @Override
    public void validate() {
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
        final String operateKey = this.getOperateKey();
        switch (operateKey) {
            case SUBMIT_AND_CHANGE:
                // Only the first entity is checked, so each call validates a single change bill.
                validateOpSave(dataEntities[0]);
                break;
            default:
        }
    }

    /**
     * 逻辑校验
     *
     * @param dataEntityExt
     */
    private void validateOpSave(final ExtendedDataEntity dataEntityExt) {
        DynamicObject changeBillDy = dataEntityExt.getDataEntity();
        //校验数据状态
        validateDataStatus(dataEntityExt, changeBillDy);
        //校验成立日期
        validateEstablishmentDate(dataEntityExt, changeBillDy);
        //校验解散日期
        validateDisbandDate(dataEntityExt, changeBillDy);
        //校验生效日期
        validateStartDate(dataEntityExt, changeBillDy);
        //校验变更日期
        validateEffectDate(dataEntityExt, changeBillDy);
        //校验虚拟团队名称
        validateVirTeamName(dataEntityExt, changeBillDy);
        //校验是否有数据变更
        validateDataIsChange(dataEntityExt, changeBillDy.getLong("virtteam.id"));
    }

    /**
     * 校验数据状态
     *
     * @param dataEntityExt
     * @param changeBillDy
     */
    private void validateDataStatus(final ExtendedDataEntity dataEntityExt, DynamicObject changeBillDy) {
        long virteamId = changeBillDy.getLong("virtteam.id");
        HRBaseServiceHelper virtteambaseHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamBasePage());
        // Reads the enable flag of the saved team from the base page by the id the bill
        // references, not the flag on the bill, so the check follows the stored state.
        DynamicObject virtteambaseEnable = virtteambaseHelper.queryOne("enable", virteamId);
        String enable = virtteambaseEnable.getString("enable");
        if (!enable.equals("1")) {
            addErrorMessage(dataEntityExt, String.format(ResManager.loadKDString("仅支持已启用数据变更", "VirtTeamChangeSaveOpValidator_6", "hrmp-hbos-opplugin")));
        }
    }

    /**
     * 校验成立日期，日期不能晚于当前日期
     *
     * @param dataEntityExt
     * @param changeBillDy
     */
    private void validateEstablishmentDate(final ExtendedDataEntity dataEntityExt, DynamicObject changeBillDy) {
        Date establishmentDate = changeBillDy.getDate("establishmentdate");
        Date now = new Date();
        // A missing establishment date is not reported here; this check is simply skipped.
        if (null == establishmentDate) {
            return;
        }
        boolean dayAfter = HRDateTimeUtils.dayAfter(establishmentDate, now);
        if (dayAfter) {
            addErrorMessage(dataEntityExt, String.format(ResManager.loadKDString("成立日期不晚于当前日期，请重新选择", "VirtTeamChangeSaveOpValidator_0", "hrmp-hbos-opplugin")));
        }
    }

    /**
     * 校验解散日期，日期需晚于成立日期
     *
     * @param dataEntityExt
     * @param changeBillDy
     */
    private void validateDisbandDate(final ExtendedDataEntity dataEntityExt, DynamicObject changeBillDy) {
        Date disbandDate = changeBillDy.getDate("disbanddate");
        Date establishmentDate = changeBillDy.getDate("establishmentdate");
        // Both dates must be present; if either is null the rule cannot apply and nothing is
        // reported.
        if (null == disbandDate || null == establishmentDate) {
            return;
        }
        // The result is negated: the bill passes only when dayAfter holds for the disband date
        // against the establishment date.
        boolean dayAfter = HRDateTimeUtils.dayAfter(disbandDate, establishmentDate);
        if (!dayAfter) {
            addErrorMessage(dataEntityExt, ResManager.loadKDString("解散日期需晚于成立日期，请重新选择", "VirtTeamChangeSaveOpValidator_1", "hrmp-hbos-opplugin"));
        }
    }

    /**
     * 校验生效日期，生效日期不能早于成立日期
     *
     * @param dataEntityExt
     * @param changeBillDy
     */
    private void validateStartDate(final ExtendedDataEntity dataEntityExt, DynamicObject changeBillDy) {
        Date startDate = changeBillDy.getDate("startdate");
        Date establishmentDate = changeBillDy.getDate("establishmentdate");
        // Same pattern as the effect-date rule below: missing dates skip the check, and only a
        // start date reported as before the establishment date fails.
        if (null == startDate || null == establishmentDate) {
            return;
        }
        boolean dayBefore = HRDateTimeUtils.dayBefore(startDate, establishmentDate);
        if (dayBefore) {
            addErrorMessage(dataEntityExt, ResManager.loadKDString("生效日期需晚于成立日期，请重新选择", "VirtTeamChangeSaveOpValidator_2", "hrmp-hbos-opplugin"));
        }
    }

    /**
     * 校验变更日期，日期不能早于成立日期
     *
     * @param dataEntityExt
     * @param changeBillDy
     */
    private void validateEffectDate(final ExtendedDataEntity dataEntityExt, DynamicObject changeBillDy) {
        Date effectDate = changeBillDy.getDate("chgeffdate");
        Date establishmentDate = changeBillDy.getDate("establishmentdate");
        if (null == effectDate || null == establishmentDate) {
            return;
        }
        // The change effective date is read from chgeffdate and checked the same way as the start
        // date.
        boolean dayBefore = HRDateTimeUtils.dayBefore(effectDate, establishmentDate);
        if (dayBefore) {
            addErrorMessage(dataEntityExt, ResManager.loadKDString("变更生效日期需晚于成立日期，请重新选择", "VirtTeamChangeSaveOpValidator_5", "hrmp-hbos-opplugin"));
        }
    }

    /**
     * 校验虚拟团队名称
     * 同层级【虚拟团队名称】不允许出现重复
     *
     * @param dataEntityExt
     * @param changeBillDy
     */
    private void validateVirTeamName(final ExtendedDataEntity dataEntityExt, DynamicObject changeBillDy) {
        long parentId = changeBillDy.getLong("parent.id");
        long virteamId = changeBillDy.getLong("virtteam.id");
        String name = changeBillDy.getString("name");
        HRBaseServiceHelper virteamstructHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamStructPage());
        // Siblings are structure rows under the same parent. This team is excluded, so keeping its
        // current name is not seen as a duplicate.
        QFilter parentIdQfilter = new QFilter("parent", "=", parentId);
        QFilter idQfilter = new QFilter("virtteam", "!=", virteamId);
        DynamicObject[] virteamstructDys = virteamstructHelper.query("virtteam", new QFilter[]{parentIdQfilter.and(idQfilter)});
        List<Long> idList = Lists.newArrayListWithExpectedSize(virteamstructDys.length);
        for (DynamicObject virteamstruct : virteamstructDys) {
            idList.add(virteamstruct.getLong("virtteam.id"));
        }
        HRBaseServiceHelper virteambaseHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamBasePage());
        // The name is matched in the base page only among the sibling team ids, and both filters
        // must hold for isExists to report a duplicate.
        QFilter idsQfilter = new QFilter("id", "in", idList);
        QFilter nameQfilter = new QFilter("name", "=", name);
        boolean isExists = virteambaseHelper.isExists(new QFilter[]{nameQfilter, idsQfilter});
        if (isExists) {
            addErrorMessage(dataEntityExt, ResManager.loadKDString("名称重复，请重新填写", "VirtTeamChangeSaveOpValidator_3", "hrmp-hbos-opplugin"));
        }
    }

    /**
     * 校验数据是否变更
     *
     * @param dataEntityExt
     * @param mainEntityDataId
     */
    private void validateDataIsChange(final ExtendedDataEntity dataEntityExt, final Long mainEntityDataId) {
        // Compares the bill with the current record of each history entity registered under
        // "1030". It returns at the first shared field that differs, and otherwise falls through
        // to the error. For example, if only the name was edited, the return happens when name is
        // compared; if nothing was edited, or no history record is found, every loop pass finishes
        // and the error is added.
        String entityType = dataEntityExt.getDataEntity().getDataEntityType().getName();
        String mainEntityField = "virtteam";
        List<HistoryEntityModel> historyEntityModels = HistoryEntityRegister.getEntityHistoryList("1030");
        OrgBillConvertHelper orgBillConvertHelper = new OrgBillConvertHelper("1030", entityType);
        // Only history rows with datastatus "1" take part in the comparison.
        QFilter statusFilter = new QFilter("datastatus", "=", "1");
        for (HistoryEntityModel historyEntityModel : historyEntityModels) {
            String hisEntityNumber = historyEntityModel.getHisEntityNumber();
            MainEntityType hisEntityType = EntityMetadataCache.getDataEntityType(hisEntityNumber);
            List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(hisEntityType);
            String fieldsNameString = ChangeUtils.changeListToString(fieldsNameList);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(hisEntityNumber);
            QFilter entityFilter = null;
            //历史实体含主实体字段时按该字段过滤，否则按bo过滤
            if (fieldsNameList.contains(mainEntityField)) {
                entityFilter = new QFilter(mainEntityField, "=", mainEntityDataId);
            } else {
                entityFilter = new QFilter("bo", "=", mainEntityDataId);
            }
            // Only the history entity's own fields are selected, so the record holds the values
            // that the shared field names below look up.
            final DynamicObject hisRecord = serviceHelper.queryOne(fieldsNameString, new QFilter[]{statusFilter, entityFilter});

            List<String> ignoreKeys = this.getIgnoreKeys();
            if (hisRecord != null) {
                //当前操作的变更单单据
                final DynamicObject changeBillDy = dataEntityExt.getDataEntity();
                // Only fields that the convert helper reports as shared between this history
                // entity and the bill are compared.
                Collection<String> shareFieldList = orgBillConvertHelper.getShareFieldList(hisEntityNumber);
                for (String fieldName : shareFieldList) {
                    //忽略修改人，修改时间等字段
                    if (ignoreKeys.contains(fieldName)) {
                        continue;
                    }
                    // Both sides pass through the same helper before compareObject, so the history
                    // value and the bill value are compared in the same form.
                    boolean fieldEqualFlag = ChangeUtils.compareObject(ChangeUtils.handleILocaleString(hisRecord.get(fieldName)), ChangeUtils.handleILocaleString(changeBillDy.get(fieldName)));
                    if (!fieldEqualFlag) {
                        // One differing field is enough to count as a change. Returning skips the
                        // remaining fields, the remaining history entities and the final error.
                        return;
                    }
                }
            }

        }

        // Reached only when every compared shared field matched, or when nothing could be
        // compared.
        addErrorMessage(dataEntityExt, ResManager.loadKDString("未发生数据变更", "VirtTeamChangeSaveOpValidator_4", "hrmp-hbos-opplugin"));

    }

    /**
     * 跳过比较的字段
     *
     * @return
     */
    private List<String> getIgnoreKeys() {
        // Audit and change-description fields are left out, so editing only these does not count
        // as a data change.
        List<String> keyList = Lists.newArrayListWithExpectedSize(10);
        keyList.add("modifytime");
        keyList.add("modifier");
        keyList.add("changeoper");
        keyList.add("changedesc");
        keyList.add("creator");
        keyList.add("createtime");
        return keyList;
    }
}
