/*
 * Runs custom button operations for team cooperation relation bills inside the operation
 * transaction. beginOperationTransaction first copies the first data entity's type name into the
 * form-id field, then dispatches by operation key. Both save keys record history through saveData,
 * while enable and disable delegate to a service helper obtained by app id and that form id.
 * saveData sorts rows into new and modified by id and a database check, gives new rows fresh ids
 * and saves each group through the history facade. changeDataState writes the given field values
 * onto every row and saves them as modified history.
 */
package kd.hrmp.hbos.opplugin.web.teamcooprel;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hrmp.hbos.business.service.teamcooprel.OrgTeamCoopRelServiceHelper;
import kd.hrmp.hbos.business.service.teamcooprel.TeamCoopRelHisService;
import kd.hrmp.hbos.opplugin.web.validate.TeamCoopRelSaveOpValidator;

public class TeamCoopRelSaveOp extends HRCoreBaseBillOp {

    /**
     * Per plug-in instance, and reassigned on each operation from the first data entity's type
     * name. isExists, genRoleCptRelationId and the history entity name (this value plus "his") all
     * read the current value.
     */
    private String TEAMCOOPREL_FORM_ID = "hbos_teamcooprel";

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new TeamCoopRelSaveOpValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        // The form id comes from the first entity alone and then applies to every row; with an
        // empty array the previous value is kept.
        if (!ObjectUtils.isEmpty(e.getDataEntities())) {
            DynamicObject dynamicObject = e.getDataEntities()[0];
            TEAMCOOPREL_FORM_ID = dynamicObject.getDataEntityType().getName();
        }
        //按钮自定义操作
        switch (operationKey) {
            case "donothing_save":
            case "donothing_save_new":
                saveData(e.getDataEntities(), operateOption);
                break;
            case "donothing_enable_form":
                doEnableOper(e.getDataEntities(), operateOption);
                break;
            case "donothing_disable_form":
                doDisableOper(e.getDataEntities(), operateOption);
                break;
            default:
                break;
        }
    }

    /**
     * 保存执行保存时，记录历史
     *
     * @param relations 单据数据
     */
    public void saveData(DynamicObject[] relations, OperateOption operateOption) {
        // Null or empty input returns before the history facade is built.
        if (ObjectUtils.isEmpty(relations)) {
            return;
        }
        // The history model name is the current form id plus "his", e.g. "hbos_teamcooprel" gives
        // "hbos_teamcooprelhis"; the facade is keyed on the id field.
        SingleEntityHistoryFacade historyTimeline = new SingleEntityHistoryFacade(TeamCoopRelHisService.genHisModel(TEAMCOOPREL_FORM_ID + "his"), "id");
        List<HistoryObjectInfoMdoel> newModelList = new ArrayList<>(relations.length);
        List<HistoryObjectInfoMdoel> modifyModelList = new ArrayList<>(relations.length);
        // Set again for every row, so the flag never carries over from the previous row.
        boolean isNew = false;
        for (DynamicObject relation : relations) {
            Long id = relation.getLong("id");
            // 若id > 0，并且DB中存在则判定为修改，否则为新增
            if (Long.compare(id, 0) > 0 && isExists(id)) {
                isNew = false;
            } else {
                isNew = true;
                relation.set("id", genRoleCptRelationId());
            }
            // Each history model gets its own blank change event of type hbos_orgbillchgevent,
            // passed to genEventObj with the "save" action; "startdate" names the effective-date
            // field.
            DynamicObject emptyEvent = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_orgbillchgevent"));
            HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(TeamCoopRelHisService.genEventObj(TEAMCOOPREL_FORM_ID,
                    billEntityType.getAppId(), relation, "save", emptyEvent), relation, "startdate");
            if (isNew) {
                newModelList.add(model);
            } else {
                modifyModelList.add(model);
            }
        }
        // New rows go through the BO-level save-and-effect call and modified rows through the
        // data-history call; an empty list skips its call.
        if (!ObjectUtils.isEmpty(newModelList)) {
            historyTimeline.batchSaveAndEffectBoDataHis(newModelList);
        }
        if (!ObjectUtils.isEmpty(modifyModelList)) {
            historyTimeline.batchSaveAndEffectDataHis(modifyModelList);
        }
    }

    /**
     * 启用
     *
     * @param relations
     * @param operateOption
     */
    public void doEnableOper(DynamicObject[] relations, OperateOption operateOption) {
        // Hands the whole array to the helper for this app and form id; operateOption is not read.
        OrgTeamCoopRelServiceHelper.getInstance(billEntityType.getAppId(), TEAMCOOPREL_FORM_ID).enableOper(relations);
    }

    /**
     * 禁用
     *
     * @param relations
     * @param operateOption
     */
    public void doDisableOper(DynamicObject[] relations, OperateOption operateOption) {
        OrgTeamCoopRelServiceHelper.getInstance(billEntityType.getAppId(), TEAMCOOPREL_FORM_ID).disableOper(relations);
    }

    /**
     * 执行状态变更
     * @param relations
     * @param map
     * @param operateOption
     */
    public void changeDataState(DynamicObject[] relations, Map<String, Object> map, OperateOption operateOption) {
        // A null or empty map returns before any row is touched.
        if (ObjectUtils.isEmpty(map)) {
            return;
        }
        SingleEntityHistoryFacade historyTimeline = new SingleEntityHistoryFacade(TeamCoopRelHisService.genHisModel(TEAMCOOPREL_FORM_ID + "his"), "id");
        List<HistoryObjectInfoMdoel> modifyModelList = new ArrayList<>(relations.length);
        for (DynamicObject relation : relations) {
            // Null entries are skipped, so the history list can be shorter than relations.
            if(ObjectUtils.isEmpty(relation)){
                continue;
            }
            // Every map entry is written onto the row as field name to value, so a map {status: x}
            // sets status to x on each row before its event is built.
            for (Map.Entry<String, Object> entry : map.entrySet()) {
                relation.set(entry.getKey(), entry.getValue());
            }
            DynamicObject emptyEvent = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_orgbillchgevent"));
            // The event action is always "enable" here, whatever values the map holds.
            HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(TeamCoopRelHisService.genEventObj(TEAMCOOPREL_FORM_ID,
                    billEntityType.getAppId(), relation, "enable", emptyEvent), relation, "startdate");
            modifyModelList.add(model);
        }
        if (!ObjectUtils.isEmpty(modifyModelList)) {
            historyTimeline.batchSaveAndEffectDataHis(modifyModelList);
        }
    }
    /**
     * 判断记录是否已存在
     *
     * @return 存在为true，不存在为false
     */
    public boolean isExists(Long id) {
        // Queries the entity named by the current form id; the "in" filter with one id matches
        // only that row, and any returned row means it exists.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(TEAMCOOPREL_FORM_ID);
        QFilter idFilter = new QFilter("id", "in", id);
        DynamicObject storedRow = serviceHelper.queryOriginalOne("id", idFilter);
        if (storedRow != null) {
            return true;
        }
        return false;
    }

    /**
     * 生成id
     *
     * @return id
     */
    public long genRoleCptRelationId() {
        // Generates a new long id through the ORM for the entity named by the current form id.
        return ORM.create().genLongId(TEAMCOOPREL_FORM_ID);
    }
}
