/*
 * Enables project teams inside the operation transaction and replaces the platform's default
 * handling with its own writes. For each row it builds a change event, marks the row enabled, and
 * pairs the event and row into a history model keyed on startdate. The models are then saved and
 * made effective as history, the teams are passed to the organisation-team sync facade, and roles
 * are generated. The operationStatus value read from the page cache decides whether rows are
 * identified by their projteam reference or by their own id. The page-info model set in initialize
 * supplies entity numbers to the validator and to every later step.
 */
package kd.hrmp.hbos.opplugin.web.projectteam;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.business.service.orgteam.facade.OrgTeamSynFacade;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamGenerateRolesHelper;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;
import kd.hrmp.hbos.opplugin.web.validate.ProjTeamEnableValidator;

public class ProjTeamEnableOp extends HRDataBaseOp {

    private static final Log logger = LogFactory.getLog(ProjTeamEnableOp.class);
    /**
     * Supplies the entity numbers used here and by the validator; it is null until initialize
     * runs.
     */
    private ProjectTeamPageInfoModel projectTeamPageInfoModel;
    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        initProjectTeamPageInfo(getProjectTeamPageInfo());
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        // The validator gets the model stored by initialize, so it works with the same entity
        // numbers as the transaction step.
        e.addValidator(new ProjTeamEnableValidator(this.projectTeamPageInfoModel));
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        // Adds the fields that the transaction step reads or copies into history, such as
        // startdate for the effective date, enable, structnumber and the projteam reference.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("startdate");
        fieldKeys.add("parent");
        fieldKeys.add("project");
        fieldKeys.add("project.department");
        fieldKeys.add("projteam");
        fieldKeys.add("city");
        fieldKeys.add("country");
        fieldKeys.add("enable");
        fieldKeys.add("status");
        fieldKeys.add("structnumber");
        fieldKeys.add("belongadminorg");
        fieldKeys.add("establishmentdate");
        fieldKeys.add("index");
        fieldKeys.add("description");
        fieldKeys.add("disbanddate");
        fieldKeys.add("issyspreset");
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
    }

    private void initProjectTeamPageInfo(ProjectTeamPageInfoModel projectTeamPageInfoModel) {
        this.projectTeamPageInfoModel = projectTeamPageInfoModel;
    }
    /**
     * Protected so a subclass can return a model with other entity numbers; each call builds a new
     * instance.
     */
    protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
        return new ProjectTeamPageInfoModel();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Cancelling the default operation means every write of these rows happens through the
        // history facade and the helpers below.
        e.setCancelOperation(true);

        OperateOption operateOption = this.operateOption;
        // Option variables may override the event and history entity numbers; without them the
        // model's defaults are used.
        String eventEntityNumber = (String)operateOption.getVariables().getOrDefault("eventEntityNumber", this.projectTeamPageInfoModel.getProjectTeamChgEvent());
        String entityType = (String)operateOption.getVariables().getOrDefault("entitytype", this.projectTeamPageInfoModel.getProjectTeamCompHisEntity());
        DynamicObject[] dataEntities = e.getDataEntities();
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        List<HistoryObjectInfoMdoel> historyOrgInfoModels = new ArrayList(dataEntities.length);
        Map<Long, DynamicObject> eventProjTeamMap = new HashMap(dataEntities.length);

        // The first row's app id is used for the whole batch when reading the page cache.
        final String appId = ((MainEntityType) dataEntities[0].getDataEntityType()).getAppId();
        // pageValue is null when no pageId option is set, and that takes the non-enable branch
        // below.
        String pageValue = this.getPageValueFromCacheByKey("operationStatus", String.class, appId);

        List<Long> projTeamIdList = new ArrayList<>();
        for(DynamicObject projTeamDyObj : dataEntities) { // 启用动态对象
            DynamicObject eventDynObj = new DynamicObject(MetadataServiceHelper.getDataEntityType(eventEntityNumber)); // 事件动态对象
            DynamicObject eventObj = this.genEventObj(projTeamDyObj, eventDynObj);
            // 更新启用字段
            projTeamDyObj.set("enable", "1");
            // The enable flag set just above is captured in this history model, so the effective
            // version records the team as enabled.
            HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(eventObj, projTeamDyObj, "startdate");
            historyOrgInfoModels.add(model);
            // With page status enable, the row points at a team through projteam, so that team's
            // id and object go to role generation and sync, and a blank structnumber is filled
            // from the team. Otherwise the row itself is the team.
            if ("enable".equals(pageValue)) {
                projTeamIdList.add(projTeamDyObj.getLong("projteam.id"));
                eventProjTeamMap.put(eventObj.getLong("id"), projTeamDyObj.getDynamicObject("projteam"));
                String structNumber = projTeamDyObj.getString("structnumber");
                if(HRStringUtils.isEmpty(structNumber)) {
                    projTeamDyObj.set("structnumber", projTeamDyObj.getString("projteam.structnumber"));
                }
            } else {
                projTeamIdList.add(projTeamDyObj.getLong("id"));
                eventProjTeamMap.put(eventObj.getLong("id"), projTeamDyObj);
            }
        }
        EntityHistoryFacade facade = null;
        if("enable".equals(pageValue)) {
            // The facade keys history on the same field chosen per row above: projteam.id for the
            // enable page and id otherwise.
            facade = new EntityHistoryFacade(entityType, "projteam.id");
        } else {
            facade = new EntityHistoryFacade(entityType, "id");
        }
        facade.batchSaveAndEffectDataHis(this.projectTeamPageInfoModel.getProjectTeamBaseHisNumber(), historyOrgInfoModels);
        //机构异动接口
        OrgTeamSynFacade.addNewOrgTeam(1010L, 1020L, eventProjTeamMap, "startdate");

        // The role results are merged into this operation's result so that their messages reach
        // the caller.
        OperationResult operationResult = ProjTeamGenerateRolesHelper.generateProjTeamRolesAndPreset(
                projTeamIdList, dataEntities, pageValue, this.projectTeamPageInfoModel);
        this.getOperationResult().mergeOperateResult(operationResult);
    }

    private <T> T getPageValueFromCacheByKey(String key, Class<T>cls, String appId) {
        // Returns null without a pageId option. Otherwise it reads from the app's HR cache under a
        // key built from the account id, '.pagecache', the key, '.pageid.' and the page id; for
        // example, key operationStatus and page id p1 give the account id followed by
        // .pagecacheoperationStatus.pageid.p1.
        String pageId = (String)this.getOption().getVariables().getOrDefault("pageId", null);
        if (pageId == null) {
            return null;
        } else {
            String pageKey = CacheKeyUtil.getAcctId() + ".pagecache" + key + ".pageid." + pageId;
            final IHRAppCache appCache = HRAppCache.get(appId);
            return appCache.get(pageKey, cls);
        }
    }

    private Date getCurrentDate(){
        // Formats the current time to second precision and parses it back; on a ParseException the
        // error is logged and null is returned.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date todayTime = null;
        try{
            todayTime = HRDateTimeUtils.parseDate(dateFormat.format(new Date()));
        } catch (ParseException e) {
            logger.error(e);
        }
        return todayTime;
    }

    private DynamicObject genEventObj(DynamicObject projTeamDyObj, DynamicObject eventDyObj) {
        // Stamps the event with the current user and one time that is used for operate, create and
        // modify. It links the event to the row through sourcebo (the row's own id) and gives it a
        // new ORM-generated long id.
        final String userId = RequestContext.get().getUserId();
        Date currentDate = this.getCurrentDate();
        final String appId = ((MainEntityType) projTeamDyObj.getDataEntityType()).getAppId();
        eventDyObj.set("sourceapp", appId);
        eventDyObj.set("sourceentity", this.projectTeamPageInfoModel.getProjectTeamPageNumber());
        eventDyObj.set("sourcebo", projTeamDyObj.getLong("id"));
        eventDyObj.set("operatetype", "3");
        eventDyObj.set("operateuser", userId);
        eventDyObj.set("operatedate", currentDate);
        eventDyObj.set("eventcls", "1");
        eventDyObj.set("status", "1");
        eventDyObj.set("creator", userId);
        eventDyObj.set("modifier", userId);
        eventDyObj.set("createtime", currentDate);
        eventDyObj.set("modifytime", currentDate);
        eventDyObj.set("id", ORM.create().genLongId(this.projectTeamPageInfoModel.getProjectTeamChgEvent()));
        return eventDyObj;
    }

}
