/*
 * Keeps a work group's person relations in step with the rows of a saved group-person bill,
 * writing every change through the history facade. On the save operation, each bill's entry rows
 * are compared with the relations already stored for its work group. Each row becomes an insert or
 * an update, or is left out. Inserts build new relation objects and updates overwrite the stored
 * ones. In both cases the results are split by start date into current and future history batches.
 * The entity number used in both paths comes from the page model field that onAddValidators fills,
 * so that hook must run before the save.
 */
package kd.hrmp.hbos.opplugin.web.workgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hrmp.hbos.business.service.WorkGroupHelper;
import kd.hrmp.hbos.common.model.WorkGroupPageInfoModel;
import kd.hrmp.hbos.opplugin.web.validate.GroupPersonOpValidaor;

/**
 * 工作组员工操作插件类
 */
public class GroupPersonOp extends HRCoreBaseBillOp {
    /**
     * Initial capacities only; the lists and maps still grow past them.
     */
    private static final int LIST_DEFAULT_CAPACITY = 10;
    private static final int MAP_DEFAULT_CAPACITY = 16;
    /**
     * Written to the index field of every relation this class inserts or updates, replacing
     * whatever value the stored row held.
     */
    public static final int DEFAULTINDEX = 999;
    /**
     * Set in onAddValidators and read by handleInsertRel and handleUpdateRel for the relation
     * entity number; it stays null until onAddValidators has run.
     */
    private WorkGroupPageInfoModel workGroupPageInfoModel;

    private void initWorkGroupPageInfo(WorkGroupPageInfoModel workGroupPageInfoModel) {
        this.workGroupPageInfoModel = workGroupPageInfoModel;
    }

    /**
     * Subclasses can override this to supply a different page model; the default comes from
     * WorkGroupHelper.
     */
    protected WorkGroupPageInfoModel getWorkGroupPageInfo() {
        return WorkGroupHelper.getDefaultModel();
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        initWorkGroupPageInfo(getWorkGroupPageInfo());
        // 校验交给专门的校验器进行
        e.addValidator(new GroupPersonOpValidaor());
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {

        String operationKey = e.getOperationKey();
        DynamicObject[] groupPersonBills = e.getDataEntities();
        // Only the save key syncs relations; other operation keys pass through with no writes from
        // this method.
        if (HRStringUtils.equals("save", operationKey)) {
            for (DynamicObject groupPersonBill : groupPersonBills) {
                saveGroupPersonInfos(groupPersonBill);
            }
        }
    }

    /**
     * 保存工作组员工关系信息
     *
     * @param groupPersonBill
     */
    public void saveGroupPersonInfos(final DynamicObject groupPersonBill) {

        // 工作组id
        Long groupId = groupPersonBill.getDynamicObject("workgroup").getLong("id");
        List<Long> oldIds = new ArrayList<>(LIST_DEFAULT_CAPACITY);
        // 工作组员工数据实体
        DynamicObject[] oldGroupPersonInfo = WorkGroupHelper.getAllRelByGroupId(groupId);
        // Ids of the stored relations, used to tell brand-new rows from rows that already exist.
        Arrays.stream(oldGroupPersonInfo).forEach(info -> oldIds.add(info.getLong("id")));
        List<DynamicObject> newGroupPersonInfo = new ArrayList<>(LIST_DEFAULT_CAPACITY);
        // 获取工作组员工关系信息
        DynamicObjectCollection entryenties = groupPersonBill.getDynamicObjectCollection("entryentity");
        entryenties.stream().forEach(entry -> newGroupPersonInfo.add(entry));
        // A set, because the inner loop below adds the same row object once for each stored
        // relation it does not match; repeated adds of that one reference collapse to a single
        // insert.
        Set<DynamicObject> insertList = new HashSet<>(LIST_DEFAULT_CAPACITY);
        // Keyed by relation id, so a row is updated only once however it is matched.
        Map<Long, DynamicObject> updateMap = new HashMap<>(MAP_DEFAULT_CAPACITY);
        if (null != newGroupPersonInfo) {
            newGroupPersonInfo.stream().forEach(newInfo -> {
                Long newId = newInfo.getLong("id");
                if (!ObjectUtils.isEmpty(oldGroupPersonInfo)) {
                    // A row whose id matches a stored relation whose groperstatus is not "1" lands
                    // in neither collection and stays unchanged. Example: stored ids 10 (status
                    // "1") and 11 (status "0") with rows 10, 11 and 12 give an update for 10,
                    // nothing for 11 and an insert for 12.
                    Arrays.stream(oldGroupPersonInfo).forEach(oldInfo -> {
                        // 工作组员工关系id一样且状态为1时，需要进行修改
                        if (oldInfo.getLong("id") == newId && oldInfo.getString("groperstatus").equals("1")) {
                            updateMap.put(newId, newInfo);
                        }
                        // 工作组员工关系id不一样，需要进行新增
                        else if (!oldIds.contains(newId)) {
                            insertList.add(newInfo);
                        }
                    });
                } else {
                    // With no stored relations, every row is new.
                    insertList.add(newInfo);
                }

            });
        }
        // 保存工作组员工关系信息
        if (null != insertList && insertList.size() > 0) {
            // Inserts are handled before updates; both write through the history facade.
            handleInsertRel(insertList, groupId);
        }
        if (null != updateMap && updateMap.size() > 0) {
            handleUpdateRel(updateMap, groupId);
        }
    }

    /**
     * 批量新建员工关系实体
     *
     * @param insertSet
     * @param groupId
     */
    private void handleInsertRel(Set<DynamicObject> insertSet, final Long groupId) {

        // 获取当前用户id
        String userId = RequestContext.get().getUserId();
        // 将传入参数转换为list,方便处理
        List<DynamicObject> insertList = new ArrayList<>(insertSet);
        // The facade for the relation history entity identifies records by their id field.
        HistoryEntityModel hisEntityModel = WorkGroupHelper.structGroupPersonHistoryEntityModel();
        SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(hisEntityModel, "id");
        // New relations are sorted by start date into these two batches.
        List<HistoryObjectInfoMdoel> currentModelList = new ArrayList<>(insertList.size());
        List<HistoryObjectInfoMdoel> futureModelList = new ArrayList<>(insertList.size());
        // One id per new entry, generated in a single batch; relationIds[i] pairs with
        // insertList.get(i).
        long[] relationIds = ORM.create().genLongIds(workGroupPageInfoModel.getGrouppersonPageNumber(),
                insertList.size());
        // 批量新增工作组员工关系信息集合
        for (int i = 0; i < insertList.size(); i++) {
            DynamicObject entry = insertList.get(i);
            // A fresh object of the relation entity type named by the page model; only the fields
            // set below are filled.
            DynamicObject relationObj = new DynamicObject(
                    MetadataServiceHelper.getDataEntityType(workGroupPageInfoModel.getGrouppersonPageNumber()));
            Date startdate = entry.getDate("startdate");
            // The end date comes from the entry's outdate field and stays null when that is empty.
            Date enddate = entry.getDate("outdate") != null ? entry.getDate("outdate") : null;
            relationObj.set("id", relationIds[i]);
            relationObj.set("workgroup", groupId);
            relationObj.set("createtime", new Date());
            relationObj.set("creator", userId);
            // Base-data references are copied as ids taken from the entry's related fields.
            relationObj.set("person", entry.get("groupperson.id"));
            relationObj.set("startdate", startdate);
            relationObj.set("enddate", enddate);
            relationObj.set("index", DEFAULTINDEX);
            relationObj.set("task", entry.getString("task"));
            relationObj.set("groupleader", entry.getString("groupleader"));
            relationObj.set("groperstatus", entry.getString("groperstatus"));
            relationObj.set("empposorgrel", entry.getString("empposorgrel.id"));
            relationObj.set("pernontsprop", entry.getString("pernontsprop.id"));
            relationObj.set("percontact", entry.getString("percontact.id"));
            // 组装新增历史数据信息
            DynamicObject event = WorkGroupHelper.operateEvent(String.valueOf(relationIds[i]), "1", "hbos_groupperson", "2");
            HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(event, relationObj, "startdate");
            // Both dates go through WorkGroupHelper.dateTran before comparing. A start later than
            // today goes to the future batch, while a start equal to today or earlier goes to
            // current, because after is strict. Example: a row starting tomorrow is only added as
            // history, and one starting yesterday is saved and made effective.
            if (WorkGroupHelper.dateTran(startdate).after(WorkGroupHelper.dateTran(new Date()))) {
                futureModelList.add(model);
            } else {
                currentModelList.add(model);
            }

        }
        if (null != currentModelList && currentModelList.size() > 0) {

            // Current and future batches are written by separate facade calls, and either is
            // skipped when empty.
            facade.batchSaveAndEffectBoDataHis(currentModelList);
        }
        if (null != futureModelList && futureModelList.size() > 0) {
            facade.batchAddNewBoDataHis(futureModelList);
        }
    }

    /**
     * 批量修改员工关系实体
     *
     * @param updateMap
     * @param groupId
     */
    private void handleUpdateRel(Map<Long, DynamicObject> updateMap, final Long groupId) {

        // 获取当前用户id
        String userId = RequestContext.get().getUserId();
        HistoryEntityModel hisEntityModel = WorkGroupHelper.structGroupPersonHistoryEntityModel();
        SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(hisEntityModel, "id");
        List<HistoryObjectInfoMdoel> currentModelList = new ArrayList<>(updateMap.size());
        List<HistoryObjectInfoMdoel> futureModelList = new ArrayList<>(updateMap.size());
        // Holds the keys of updateMap, which are relation ids.
        List<Long> personIds = new ArrayList<>(updateMap.size());
        // 将传入参数转换为list,方便处理
        Set<Long> keys = updateMap.keySet();
        for (Long key : keys) {
            personIds.add(key);
        }
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(workGroupPageInfoModel.getGrouppersonPageNumber());
        // Reloads the stored relations so the changes below are applied to persisted objects.
        QFilter personIdFilter = new QFilter("id", "in", personIds);
        // The returned objects carry the selected fields, so a property newly set in the loop
        // below must also be added to this list.
        DynamicObject[] storedRels = serviceHelper.query(
                "id,task,groperstatus,startdate,enddate,groupleader,workgroup,person,index,modifytime,"
                        + "modifier,empposorgrel,pernontsprop,percontact", new QFilter[]{
                        personIdFilter});

        // 批量修改工作组员工关系信息集合
        for (DynamicObject storedRel : storedRels) {
            // Map ids that match no stored row produce no update and no history record.
            Long id = storedRel.getLong("id");
            DynamicObject personInfo = updateMap.get(id);
            Date startdate = personInfo.getDate("startdate");
            Date enddate = personInfo.getDate("outdate") != null ? personInfo.getDate("outdate") : null;
            if (personIds.contains(id)) {
                // Overwrites the editable fields with the bill's values and stamps the modifier
                // and modify time; person keeps its stored value.
                storedRel.set("workgroup", groupId);
                storedRel.set("index", DEFAULTINDEX);
                storedRel.set("modifytime", new Date());
                storedRel.set("modifier", userId);
                storedRel.set("task", personInfo.getString("task"));
                storedRel.set("groperstatus", personInfo.getString("groperstatus"));
                storedRel.set("startdate", startdate);
                storedRel.set("enddate", enddate);
                storedRel.set("groupleader", personInfo.getString("groupleader"));
                storedRel.set("empposorgrel", personInfo.getString("empposorgrel.id"));
                storedRel.set("pernontsprop", personInfo.getString("pernontsprop.id"));
                storedRel.set("percontact", personInfo.getString("percontact.id"));
            }
            // 组装修改历史数据信息
            DynamicObject event = WorkGroupHelper.operateEvent(String.valueOf(id), "1", workGroupPageInfoModel.getGrouppersonPageNumber(), "3");
            HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(event, storedRel, "startdate");
            // Uses the same start-date split as inserts, based on the bill row's start date.
            if (WorkGroupHelper.dateTran(startdate).after(WorkGroupHelper.dateTran(new Date()))) {
                futureModelList.add(model);
            } else {
                currentModelList.add(model);
            }

        }
        if (null != currentModelList && currentModelList.size() > 0) {
            // The update path calls the facade methods without "Bo" in their names, unlike the
            // insert path.
            facade.batchSaveAndEffectDataHis(currentModelList);
        }
        if (null != futureModelList && futureModelList.size() > 0) {
            facade.batchAddNewDataHis(futureModelList);
        }
    }

}
