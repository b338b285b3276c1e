/*
 * Saves project-team rows and records each save as an effective history version tied to a change
 * event. Rows that already point at a team are updates: the stored records are loaded, overwritten
 * field by field except for protected keys, and modified in history, with the default save
 * cancelled. Rows without a team get an id from the page cache or a freshly generated one and are
 * saved as new history; they are written explicitly only when the default save was cancelled. The
 * page-info model from initialize supplies every entity number, and during validation the cached
 * operationStatus decides whether rows count as loaded from the database.
 */
package kd.hrmp.hbos.opplugin.web.projectteam;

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
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;
import kd.hrmp.hbos.opplugin.web.validate.ProjTeamSaveValidator;

/**
 * @Description : 项目组保存 Op
 */
public class ProjTeamSaveOp extends HRDataBaseOp {

    private static final Log logger = LogFactory.getLog(ProjTeamSaveOp.class);
    private ProjectTeamPageInfoModel projectTeamPageInfoModel;
    private static final String EVENT= "event";
    private static final String PROJTEAM_ID = "projteam.id";
    private static final String STRUCTNUMBER = "structnumber";


    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        initProjectTeamPageInfo(getProjectTeamPageInfo());
    }

    private void initProjectTeamPageInfo(ProjectTeamPageInfoModel projectTeamPageInfoModel) {
        this.projectTeamPageInfoModel = projectTeamPageInfoModel;
    }
    /**
     * Protected so a subclass can substitute a model with other entity numbers; each call builds a
     * new instance.
     */
    protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
        return new ProjectTeamPageInfoModel();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Loads the references that the save path and validator read, including projteam, whose id
        // splits rows into new and modified.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("parent");
        fieldKeys.add("project");
        fieldKeys.add("project.department");
        fieldKeys.add("projteam");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // With no rows the validator is not added at all; the first row's app id is used to reach
        // the page cache.
        if(dataEntities != null && dataEntities.length > 0) {
            String appId = ((MainEntityType) dataEntities[0].getDataEntityType()).getAppId();
            String operationStatus = this.getPageValueFromCacheByKey("operationStatus", String.class, appId);
            // On a modify page every row is flagged as coming from the database, so the framework
            // handles it as an existing record rather than a new one.
            if ("modify".equals(operationStatus)) {
                for (DynamicObject dataEntity : dataEntities) {
                    dataEntity.getDataEntityState().setFromDatabase(true);
                }
            }
            e.addValidator(new ProjTeamSaveValidator(this.projectTeamPageInfoModel));
        }
    }

    private <T> T getPageValueFromCacheByKey(String key, Class<T>cls, String appId) {
        // Returns null when no pageId option is set. Otherwise it reads from the app's HR cache
        // under a key built from the account id, '.pagecache', the key, '.pageid.' and the page
        // id.
        String pageId = (String)this.getOption().getVariables().getOrDefault("pageId", null);
        if (pageId == null) {
            return null;
        } else {
            String pageKey = CacheKeyUtil.getAcctId() + ".pagecache" + key + ".pageid." + pageId;
            final IHRAppCache appCache = HRAppCache.get(appId);
            return appCache.get(pageKey, cls);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        OperateOption operateOption = this.operateOption;
        // Option variables may override the base, event and history entity numbers; otherwise the
        // model's values apply.
        String billEntityNumber = (String)operateOption.getVariables().getOrDefault("billentitynumber", this.projectTeamPageInfoModel.getProjectTeamBasePageNumber());
        String eventEntityNumber = (String)operateOption.getVariables().getOrDefault("eventEntityNumber", this.projectTeamPageInfoModel.getProjectTeamChgEvent());
        String entityType = (String)operateOption.getVariables().getOrDefault("entitytype", this.projectTeamPageInfoModel.getProjectTeamCompHisEntity());

        // Stored structnumbers are looked up once for the whole batch, and a row keeps its own
        // value when the lookup finds none.
        Map<Long, String> structNumberMap = this.getIdStructNumberMap(dataEntities);
        int entityCount = dataEntities.length;
        // History is keyed on the projteam field, so new and modified versions of one team share
        // the same key.
        EntityHistoryFacade facade = new EntityHistoryFacade(entityType, "projteam");
        List<HistoryObjectInfoMdoel> newModelList = new ArrayList(entityCount);
        List<HistoryObjectInfoMdoel> modifyModelList = new ArrayList(entityCount);
        List<Long> modifyIdList = new ArrayList(entityCount);
        Map<Long, DynamicObject> updateDataEntityMap = new HashMap<>();
        for(DynamicObject dataEntity : dataEntities) {
            Object projTeam = dataEntity.get("projteam");
            // Every row gets its own event, whose id is generated now; for a new row the event
            // also fixes the team id.
            DynamicObject eventDyn = this.getChangeEvent(dataEntity, eventEntityNumber);
            long projTeamId = dataEntity.getLong(PROJTEAM_ID);
            String structNumber = structNumberMap.get(projTeamId);
            if(!HRStringUtils.isEmpty(structNumber)) {
                dataEntity.set(STRUCTNUMBER, structNumber);
            }
            HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(eventDyn, dataEntity, "startdate");
            // A filled projteam marks the row as a modification. Example: take row A with projteam
            // 100 and row B with none. A goes to the modify lists keyed 100, while B takes its
            // event's sourcebo, say 200, as projteam and goes to newModelList.
            if(!HRObjectUtils.isEmpty(projTeam)) {
                modifyModelList.add(model);
                modifyIdList.add(projTeamId);
                // If two rows name the same team, the later row replaces the earlier one in this
                // map.
                updateDataEntityMap.put(projTeamId, dataEntity);
            } else {
                // New rows take the team id their event got from the page cache or freshly, so the
                // event's sourcebo and the row agree.
                projTeamId = eventDyn.getLong("sourcebo");
                dataEntity.set("projteam", projTeamId);
                newModelList.add(model);
                dataEntity.set(EVENT, eventDyn.getLong("id"));
            }
        }
        // The default save is cancelled only when some row is a modification; with only new rows
        // the platform saves them and this method adds just the history.
        if(!modifyModelList.isEmpty()) {
            e.setCancelOperation(true);
            // newModelList is passed in because modified rows with no stored team are moved into
            // it; it is saved below.
            this.updateOperation(billEntityNumber, facade, newModelList, modifyModelList, modifyIdList, updateDataEntityMap);
        }
        if(!newModelList.isEmpty()) {
            // Runs after updateOperation, so it also covers modified rows whose team had no stored
            // record.
            facade.batchSaveAndEffectBoDataHis(newModelList);
            // With the default save cancelled, the new rows' own records are stored here.
            if (e.isCancelOperation()) {
                new HRBaseServiceHelper(this.projectTeamPageInfoModel.getProjectTeamPageNumber()).save(newModelList.stream().map(HistoryObjectInfoMdoel::getModifiedDynObj).toArray(DynamicObject[]::new));
            }
        }
    }

    private Map<Long, String> getIdStructNumberMap(DynamicObject[] dataEntities) {
        // New rows contribute their empty team id to the filter; the map holds only ids found in
        // the base entity, each mapped to its structnumber.
        List<Long> projTeamIds = new ArrayList<>(dataEntities.length);
        for(DynamicObject projTeamDyObj :dataEntities) {
            projTeamIds.add(projTeamDyObj.getLong(PROJTEAM_ID));
        }
        HRBaseServiceHelper baseHelper =  new HRBaseServiceHelper(this.projectTeamPageInfoModel.getProjectTeamBasePageNumber());
        QFilter qFilter = new QFilter("id", "in", projTeamIds);
        DynamicObject[] baseDyObjs = baseHelper.query(STRUCTNUMBER, qFilter.toArray());
        Map<Long, String> structNumberMap = new HashMap<>(baseDyObjs.length);
        for(DynamicObject baseDyObj : baseDyObjs) {
            structNumberMap.put(baseDyObj.getLong("id"), baseDyObj.getString(STRUCTNUMBER));
        }
        return structNumberMap;
    }
    // 批量更新组织历史
    private void updateOperation(String billEntityNumber, EntityHistoryFacade facade, List<HistoryObjectInfoMdoel> newModelList, List<HistoryObjectInfoMdoel> modifyModelList, List<Long> modifyIdList, Map<Long, DynamicObject> updateDataEntityMap) {
        // Loads the stored team records whose projteam id is among the modified rows; teams with
        // no stored record are absent from the result.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.projectTeamPageInfoModel.getProjectTeamPageNumber());
        QFilter projTeamIdFilter = new QFilter(PROJTEAM_ID, "in", modifyIdList);
        DynamicObject[] projTeamDyObjs = serviceHelper.loadDynamicObjectArray(this.projectTeamPageInfoModel.getProjectTeamPageNumber(), projTeamIdFilter.toArray());
        List<Long> projTeamIdList = Lists.newArrayListWithExpectedSize(modifyModelList.size());
        // The field list comes from the bill entity's metadata, and only keys outside
        // getIgnoreKeysSet are copied onto the stored record.
        List<String> fieldsNames = HistoryEntityUtils.getFieldsNameList(billEntityNumber);
        Arrays.stream(projTeamDyObjs).forEach(projTeamDyObj -> {
            // The stored record's team id selects the submitted row from the map that the caller
            // built from the same ids.
            Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(projTeamDyObj, "projteam");
            DynamicObject newBill = updateDataEntityMap.get(orgId);
            this.copyFieldsValue(newBill, projTeamDyObj, fieldsNames);
            // The ids collected here are the teams that actually have a stored record, and the
            // routing below relies on this list.
            projTeamIdList.add(orgId);
        });
        List<HistoryObjectInfoMdoel> newModifyModelList = Lists.newArrayListWithExpectedSize(modifyModelList.size());
        modifyModelList.forEach(modifyModel -> {
            DynamicObject dataEntity = modifyModel.getModifiedDynObj();
            DynamicObject eventDynObj = modifyModel.getEventDynObj();
            // Every modified row is linked to its event before routing, so rows moved to
            // newModelList carry the link too.
            dataEntity.set(EVENT, eventDynObj.getLong("id"));
            Long projTeamId = HistoryEntityUtils.getDynamicObjectFieldId(dataEntity, "projteam");
            // A modified row whose team has no stored record is added to newModelList, which the
            // caller saves as new.
            if (!projTeamIdList.contains(projTeamId)) {
                newModelList.add(modifyModel);
            } else {
                newModifyModelList.add(modifyModel);
            }
        });
        // The history change and the update of the loaded records, which now hold the copied
        // values, happen only if at least one row matched a stored record.
        if (newModifyModelList.size() != 0) {
            facade.batchModifyAndEffectBoDataHis(newModifyModelList);
            serviceHelper.update(projTeamDyObjs);
        }
    }

    private void copyFieldsValue(DynamicObject fromObj, DynamicObject toObj, List<String> fieldsNames) {
        // A new ignore set is built on each call; every listed field that is not ignored is read
        // from the submitted row and set on the target.
        Set<String> ignoreKeySet = getIgnoreKeysSet();
        fieldsNames.forEach(fieldsName -> {
            if (!ignoreKeySet.contains(fieldsName)) {
                toObj.set(fieldsName, fromObj.get(fieldsName));
            }
        });
    }

    /**
     * Lists the fields a modification must not overwrite on the stored record: identity and
     * number, creation data, status and enable flags, audit and effect state, change info and the
     * event link. It is public and static so other code can reuse it, and each call returns a new
     * mutable set.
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
        set.add("projteam");
        set.add(STRUCTNUMBER);
        set.add("status");
        set.add("enable");
        set.add(EVENT);
        set.add("number");
        return set;
    }

    private Long getProjTeamIdFromPageCache(DynamicObject dataEntity, String entityNumber) {
        // Resolves the id in this order: the row's own projteam id, then an id cached for the page
        // under hbos_projteambaseprojteambaseid, then a new ORM id for the given entity. A null or
        // 0 at any step moves on to the next.
        Long projTeamid = dataEntity.getLong(PROJTEAM_ID);
        if (ObjectUtils.isEmpty(projTeamid) || projTeamid.equals(0l)) {
            final String appId = ((MainEntityType) dataEntity.getDataEntityType()).getAppId();
            Long projTeamBaseId = this.getPageValueFromCacheByKey("hbos_projteambaseprojteambaseid", Long.class, appId);
            if (ObjectUtils.isEmpty(projTeamBaseId) || projTeamBaseId.equals(0L)) {
                projTeamid = this.genPkId(entityNumber);
            } else {
                projTeamid = projTeamBaseId;
            }
        }
        return projTeamid;
    }

    private DynamicObject getChangeEvent(DynamicObject projTeamDynObj, String eventNumber) {
        final String userId = RequestContext.get().getUserId();
        // The time is formatted to seconds and parsed back; if parsing fails, the error is logged
        // and the untruncated current time is kept.
        Date todayTime = new Date();
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
            todayTime = HRDateTimeUtils.parseDate(dateFormat.format(todayTime));
        } catch (ParseException e) {
            logger.error(e);
        }
        // The event object is created from the event entity's metadata and linked to the row's app
        // and to the page entity.
        DynamicObject changeEventDyObj = new DynamicObject(MetadataServiceHelper.getDataEntityType(eventNumber));
        final String appId = ((MainEntityType) projTeamDynObj.getDataEntityType()).getAppId();
        changeEventDyObj.set("sourceapp", appId);
        changeEventDyObj.set("sourceentity", this.projectTeamPageInfoModel.getProjectTeamPageNumber());
        long projTeamId = projTeamDynObj.getLong(PROJTEAM_ID);
        // A new team has no id yet, so the cached or generated id is used; the row then takes the
        // same id from this event.
        if (projTeamId == 0L) {
            projTeamId = getProjTeamIdFromPageCache(projTeamDynObj, this.projectTeamPageInfoModel.getProjectTeamBasePageNumber());
            changeEventDyObj.set("sourcebo", projTeamId);
        } else {
            changeEventDyObj.set("sourcebo", projTeamId);
        }
        // Operate, create and modify times share one value, and the event id is generated from the
        // event entity number.
        changeEventDyObj.set("operatetype", "2");
        changeEventDyObj.set("operateuser", userId);
        changeEventDyObj.set("operatedate", todayTime);
        changeEventDyObj.set("eventcls", "1");
        changeEventDyObj.set("status", "1");
        changeEventDyObj.set("creator", userId);
        changeEventDyObj.set("modifier", userId);
        changeEventDyObj.set("createtime", todayTime);
        changeEventDyObj.set("modifytime", todayTime);
        changeEventDyObj.set("id", genPkId(eventNumber));
        return changeEventDyObj;
    }

    private long genPkId(String entityNumber) {
        return ORM.create().genLongId(entityNumber);
    }

}
