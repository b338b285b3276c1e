/*
 * Saves virtual-team bills and keeps their history records in step, taking over the platform's
 * save when existing teams are modified. initialize stores the info model returned by an
 * overridable factory method; the validator, the change events and the entity names all read it.
 * In the transaction each bill gets a new change event. Bills without a team reference get an id
 * from the page cache or a new one and are saved with history as new. Bills with a reference are
 * matched to stored rows: matched rows take the bill's values and are updated with modified
 * history, and unmatched ones are saved as new.
 */
package kd.hrmp.hbos.opplugin.web.virtualteam;

import com.google.common.collect.Lists;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.business.service.virtualteam.his.VirtualTeamEntityHistoryFacade;
import kd.hrmp.hbos.business.service.virtualteam.util.VirtTeamPageCacheHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;
import kd.hrmp.hbos.opplugin.validator.virtualteam.VirtTeamSaveValidator;

/**
 * @Description 虚拟团队的保存操作插件
 */
public class VirtTeamSaveOp extends HRDataBaseOp {

    /**
     * Set only in initialize, so it is null until the framework calls that hook; onAddValidators
     * and the transaction both rely on it.
     */
    private VirtTeamInfoModel virtTeamInfoModel;
    private static final Log logger = LogFactory.getLog(VirtTeamSaveOp.class);

    /**
     * @Description 初始化
     * @param virtTeamPageInfoModel
     */
    private void initVirtualTeamPageInfo(VirtTeamInfoModel virtTeamPageInfoModel){
        this.virtTeamInfoModel = virtTeamPageInfoModel;
    }

    /**
     * @Description 模版方法，让子类返回正确的页面信息
     * @return VirtTeamInfoModel 页面信息
     */
    protected VirtTeamInfoModel getVirtualTeamPageInfo(){
        // Each call builds a fresh model; initialize calls this once, so an override here decides
        // the model used by every later step.
        return new VirtTeamInfoModel();
    }

    @Override
    public void initialize(InitOperationArgs e)
    {
        super.initialize(e);
        // Must run before validators are added, because the validator is built from this model.
        initVirtualTeamPageInfo(getVirtualTeamPageInfo());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args)
    {
        // 加载上级虚拟团队、以及虚拟团队字段
        List<String> fieldKeys = args.getFieldKeys();
        // The transaction reads virtteam and virtteam.id on each bill, so both must be loaded.
        fieldKeys.add("parent");
        fieldKeys.add("virtteam");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.addValidator(new VirtTeamSaveValidator(virtTeamInfoModel));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // 获取操作单据字段
        DynamicObject[] bills = e.getDataEntities();
        OperateOption operateOption =this.operateOption;
        // Both variables are optional: without billentitynumber the model's base page is used, and
        // without entitytype the literal 1030 goes to the history facade.
        String billEntityNumber = (String) operateOption.getVariables().getOrDefault("billentitynumber", virtTeamInfoModel.getVirtTeamBasePage());
        String entityType = (String) operateOption.getVariables().getOrDefault("entitytype", "1030");
        //实例化历史数据Facade
        VirtualTeamEntityHistoryFacade facade = new VirtualTeamEntityHistoryFacade(entityType, "virtteam", virtTeamInfoModel);

        List<HistoryObjectInfoMdoel> newModelList = new ArrayList<>(bills.length);
        List<HistoryObjectInfoMdoel> modifyModelList = new ArrayList<>(bills.length);

        // modifyIdList and updateBillMap are keyed by the referenced team id, so two bills
        // pointing at the same team leave only the later bill in the map.
        List<Long> modifyIdList = new ArrayList<>(bills.length);
        Map<Long, DynamicObject> updateBillMap = new HashMap<>();

        for (DynamicObject bill : bills) {
            Object virtTeam = bill.get("virtteam");
            // Every bill gets its own change event with a freshly generated id before the branch;
            // its sourcebo starts as the bill's current team id.
            DynamicObject eventDyn = this.getChangeEvent(bill);
            HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(eventDyn, bill,"startdate");
            // A non-empty team reference marks an edit of an existing team; an empty one marks a
            // new team.
            if (!HRObjectUtils.isEmpty(virtTeam)) {
                modifyModelList.add(model);
                long virtTeamId = bill.getLong("virtteam.id");
                modifyIdList.add(virtTeamId);
                updateBillMap.put(virtTeamId,bill);
            } else {
                //设置虚拟团队id,因为新增时id是不存在的,生成id
                Long virtTeamId = getVirtTeamIdFromPageCache(bill, billEntityNumber);
                // The same id is written to the bill's reference and to the event's sourcebo, and
                // the event id is linked on the bill, so the history and the bill point at one
                // team.
                bill.set("virtteam", virtTeamId);
                eventDyn.set("sourcebo", virtTeamId);
                newModelList.add(model);
                bill.set("event",eventDyn.getLong("id"));
            }
        }
        // When every bill is new, the operation is left uncancelled, so only history is written
        // here and the bills go through the platform's normal save.
        if (!newModelList.isEmpty()) {
            facade.batchSaveAndEffectBoDataHis(newModelList);
        }

        if (!modifyModelList.isEmpty()) {
            // 阻止继续执行接下来的流程
            e.setCancelOperation(true);
            // Stored team rows are read from the model's virtual team page entity, not from the
            // bill entity named by billEntityNumber.
            HRBaseServiceHelper hbosServiceHelper = new HRBaseServiceHelper(this.virtTeamInfoModel.getVirtualTeamPage());
            QFilter virtTeamIdFilter =new QFilter("virtteam.id","in",modifyIdList);
            MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(hbosServiceHelper.getEntityName());
            Map<String, IDataEntityProperty> allFields = dataEntityType.getFields();
            Set<String> keySet = allFields.keySet();
            // Every field of the stored entity is selected, so the full rows can be passed back to
            // update later.
            String selectProperties = String.join(",", keySet);
            DynamicObject[] virtTeamDyObjs = hbosServiceHelper.query(selectProperties, virtTeamIdFilter.toArray());
            List<Long> virtTeamIdList = Lists.newArrayListWithExpectedSize(modifyModelList.size());
            // The names of the fields to copy come from the bill entity, not from the stored
            // entity.
            List<String> fieldsNames = HistoryEntityUtils.getFieldsNameList(billEntityNumber);
            Arrays.stream(virtTeamDyObjs).forEach(virtTeamDyObj -> {
                        Long virtTeamId = HistoryEntityUtils.getDynamicObjectFieldId(virtTeamDyObj, "virtteam");
                        DynamicObject newBill = updateBillMap.get(virtTeamId);
                        // Each stored row takes the matching bill's values for every field except
                        // those in getIgnoreKeysSet, so the row keeps its identity, status, audit
                        // and event fields.
                        VirtTeamSaveOp.this.copyFieldsValue(newBill, virtTeamDyObj,fieldsNames);
                        virtTeamIdList.add(virtTeamId);
                    }
            );
            List<HistoryObjectInfoMdoel> newModifyModelList = Lists.newArrayListWithExpectedSize(modifyModelList.size());
            List<HistoryObjectInfoMdoel> unstoredModelList = new ArrayList<>();
            modifyModelList.forEach(modifyModel -> {
                DynamicObject modifiedBill = modifyModel.getModifiedDynObj();
                DynamicObject eventDynObj = modifyModel.getEventDynObj();
                // Modified bills get their event id here; new bills had it set in the first loop.
                modifiedBill.set("event",eventDynObj.getLong("id"));
                Long modifyVirtTeamId = HistoryEntityUtils.getDynamicObjectFieldId(modifiedBill, "virtteam");
                // A bill whose team id matched no stored row is moved to the unstored list and
                // saved as new. For example, team id 42 with no row where virtteam.id is 42 takes
                // this path.
                if (!virtTeamIdList.contains(modifyVirtTeamId)) {
                    unstoredModelList.add(modifyModel);
                } else
                    newModifyModelList.add(modifyModel);
            });
            // Teams with no stored row are saved as new ones; the default save is cancelled, so
            // every new team's bill is saved here.
            if (!unstoredModelList.isEmpty()) {
                facade.batchSaveAndEffectBoDataHis(unstoredModelList);
                // Merging them into newModelList lets the single save below write both the new
                // bills and the unstored ones.
                newModelList.addAll(unstoredModelList);
            }
            if (!newModelList.isEmpty()) {
                // The bill objects are saved into the stored team entity, since the helper was
                // built on the virtual team page.
                hbosServiceHelper.save(newModelList.stream().map(HistoryObjectInfoMdoel::getModifiedDynObj).toArray(DynamicObject[]::new));
            }
            if (!newModifyModelList.isEmpty()) {
                // 更新历史记录
                facade.batchModifyAndEffectBoDataHis(newModifyModelList);
                // 保存修改
                hbosServiceHelper.update(virtTeamDyObjs);
            }
        }
    }


    /**
     * Values flow from the bill (fromObj) into the stored row (toObj), and a new ignore set is
     * built on each call.
     */
    private void copyFieldsValue(DynamicObject fromObj, DynamicObject toObj, List<String> fieldsNames) {
        Set<String> ignoreKeySet = getIgnoreKeysSet();
        fieldsNames.forEach(fieldsName -> {
            if (!ignoreKeySet.contains(fieldsName)) {
                toObj.set(fieldsName, fromObj.get(fieldsName));
            }
        });
    }
    /**
     * A new set is returned on each call, so changes a caller makes don't carry into later calls.
     */
    public static Set<String> getIgnoreKeysSet() {
        Set<String> set = new HashSet<>();
        set.add("effectstatus");
        set.add("creator");
        set.add("createtime");
        set.add("auditstatus");
        set.add("eventeffectdate");
        set.add("changeoper");
        set.add("changedesc");
        set.add("virtteam");
        set.add("structnumber");
        set.add("status");
        set.add("enable");
        set.add("event");
        set.add("number");
        return set;
    }

    private Long getVirtTeamIdFromPageCache(DynamicObject bill, String entityNumber) {
        Long virtTeamId = bill.getLong("virtteam.id");
        // A missing or zero team id means the bill has no team yet; any other id is returned
        // unchanged.
        if (ObjectUtils.isEmpty(virtTeamId)||virtTeamId.equals(0L)) {
            String pageId = (String)(this.getOption().getVariables().getOrDefault("virtteam_pageid", null));
            // The cache is read with the page id from the operation variables; if that variable is
            // absent, the page id passed is null.
            Long virtTeambaseid = VirtTeamPageCacheHelper.getCacheAsLong("hbos_virtteambase_virtteambaseid",pageId);
            // A cached id is used only when it is present and its int value is non-zero; otherwise
            // a new id is generated.
            if (virtTeambaseid != null && !ObjectUtils.isEmpty(virtTeambaseid) && virtTeambaseid.intValue() != 0) {
                virtTeamId = virtTeambaseid;
            } else {
                // The id is generated under the bill entity number passed in, not the stored team
                // entity.
                virtTeamId = this.genPkId(entityNumber);
            }
        }

        return virtTeamId;
    }

    /**
     * 生成事件记录
     * @return 变更事件对象
     */
    private DynamicObject getChangeEvent(DynamicObject virtTeamDynObj) {
        String userId = RequestContext.get().getUserId();
        Date todayTime = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            // Formatting to seconds and parsing back drops the milliseconds, so 10:15:30.789
            // becomes 10:15:30. If parsing fails, the error is logged and the unrounded time is
            // kept.
            todayTime = HRDateTimeUtils.parseDate(dateFormat.format(todayTime));
        } catch (ParseException e) {
            logger.error(e.getMessage());
        }

        // The model's change-event page both types this object and, below, names the entity whose
        // id generator supplies its id.
        DynamicObject changeEventDyObj = new DynamicObject(MetadataServiceHelper.getDataEntityType(this.virtTeamInfoModel.getVirtTeamCHGEventPage()));
        changeEventDyObj.set("sourceapp", "odvta");
        changeEventDyObj.set("sourceentity", this.virtTeamInfoModel.getVirtualTeamPage());
        // For new teams this value may be 0 or missing at this point; beginOperationTransaction
        // overwrites it with the assigned id.
        changeEventDyObj.set("sourcebo", virtTeamDynObj.getLong("virtteam.id"));
        changeEventDyObj.set("operatetype", "2");
        changeEventDyObj.set("operateuser", userId);
        changeEventDyObj.set("operatedate", todayTime);
        changeEventDyObj.set("eventcls", "1");
        changeEventDyObj.set("status", "1");
        changeEventDyObj.set("creator", userId);
        changeEventDyObj.set("modifier", userId);
        changeEventDyObj.set("createtime", todayTime);
        changeEventDyObj.set("modifytime", todayTime);
        changeEventDyObj.set("id", this.genPkId(this.virtTeamInfoModel.getVirtTeamCHGEventPage()));
        return changeEventDyObj;
    }

    private long genPkId(String entityNumber) {
        // Ids come from the ORM's long-id generator for the given entity number.
        return ORM.create().genLongId(entityNumber);
    }
}
