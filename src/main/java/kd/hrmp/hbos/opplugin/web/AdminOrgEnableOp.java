/*
 * Enables or disables administrative organisations by writing new history versions instead of
 * editing the organisation rows directly. In the pre-transaction phase it asks a service helper to
 * check the selected orgs. It may cancel the operation and keeps the returned log ids for later.
 * In the transaction phase it turns each org into a bill dated today and saves it through the
 * entity history facade. It then runs follow-up work: team cooperation relations, work groups, org
 * teams and control strategies. Org-team and strategy creation happen only for orgs that were
 * found in the "2" enable state before enabling.
 */
package kd.hrmp.hbos.opplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.business.servicehelper.HRMServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hrmp.hbos.business.service.AdminOrgOperateServiceHelper;
import kd.hrmp.hbos.business.service.AdminOrgValidatorServiceHelper;
import kd.hrmp.hbos.business.service.WorkGroupHelper;
import kd.hrmp.hbos.business.service.his.AdminOrgEventService;
import kd.hrmp.hbos.business.service.his.HBOSOrgHistoryEntityFieldValueConverter;
import kd.hrmp.hbos.business.service.his.utils.HRAdminOrgConstants;
import kd.hrmp.hbos.business.service.orgteam.facade.OrgTeamSynFacade;
import kd.hrmp.hbos.business.service.teamcooprel.TeamCoopRelReportServiceHelper;
import kd.hrmp.hbos.common.constants.HBOSAdminOrgConstants;
import kd.hrmp.hbos.common.model.AdminOrgOperationResultModel;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;
import kd.hrmp.hbos.opplugin.web.validate.AdminOrgSaveOpValidator;

public class AdminOrgEnableOp extends HRCoreBaseBillOp {

    private static final Log logger = LogFactory.getLog(AdminOrgEnableOp.class);

    /**
     * Log ids returned by the pre-transaction check; setOperationResult replaces this list, and
     * beginOperationTransaction passes it on, so the two phases must run in that order on the same
     * instance.
     */
    private List<Long> recLogIdList = new ArrayList<>();

    /**
     * Fixed entity numbers for the admin org bill, org page and structure page; syncOrgTeam and
     * saveStrategy read the page numbers from here.
     */
    protected AdminOrgPageInfoModel getAdminOrgPageInfo(){
        AdminOrgPageInfoModel adminOrgPageInfoModel = new AdminOrgPageInfoModel();
        adminOrgPageInfoModel.setBillEntityNumber("hbos_adminorgbill");
        adminOrgPageInfoModel.setHisEntityTypeId("1010");
        adminOrgPageInfoModel.setAdminOrgPageNumber("hbos_adminorg");
        adminOrgPageInfoModel.setAdminStructPageNumber("hbos_adminstruct");
        return adminOrgPageInfoModel;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The same validator the save operation registers runs before enable and disable.
        e.addValidator(new AdminOrgSaveOpValidator());
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        String operateKey = e.getOperationKey();
        DynamicObject[] orgs = e.getDataEntities();
        if (HRStringUtils.equals("enable", operateKey)) {
            AdminOrgOperationResultModel resultModel = AdminOrgOperateServiceHelper.beforeExecuteOperationTransaction(orgs, "enable");
            setOperationResult(resultModel, e);
        } else if (HRStringUtils.equals("disable", operateKey)) {
            AdminOrgOperationResultModel resultModel = AdminOrgOperateServiceHelper.beforeExecuteOperationTransaction(orgs, "disable");
            setOperationResult(resultModel, e);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Each variable falls back to a default when the caller did not set it, so a caller
        // passing its own bill, event or entity type overrides the hbos defaults.
        OperateOption operateOption = this.operateOption;
        String appId = this.getOption().getVariableValue("appnumber");
        String billEntityNumber = (String) operateOption.getVariables().
                getOrDefault("billentitynumber", "hbos_adminorgbill");
        String eventEntityNumber = (String) operateOption.getVariables().
                getOrDefault("eventEntityNumber", "haos_orgbillchgevent");
        String entityType = (String) operateOption.getVariables().
                getOrDefault("entitytype", "1010");
        String fromService = (String) operateOption.getVariables().
                getOrDefault("fromservice", "no");
        // For the odaom app only the default entity type changes; an explicit "entitytype"
        // variable still wins.
        if(StringUtils.equals("odaom", appId)){
            entityType = (String) operateOption.getVariables().
                    getOrDefault("entitytype", "1070");
        }
        logger.info("billentitynumber : " + billEntityNumber);
        logger.info("eventEntityNumber : " + eventEntityNumber);
        logger.info("entitytype : " + entityType);
        logger.info("fromservice : " + fromService);
        // Cancels the framework's own operation on these entities, because the history facade and
        // the service calls below do the writing.
        e.setCancelOperation(true);
        String operateKey = e.getOperationKey();
        DynamicObject[] orgs = e.getDataEntities();
        List<Long> orgIds = Lists.newArrayListWithExpectedSize(orgs.length);
        Arrays.stream(orgs).forEach(org -> {
            Long orgId = org.getLong("id");
            orgIds.add(orgId);
        });
        // Ids of the selected orgs whose enable field is "2"; only these get an org team and a
        // strategy after enabling.
        List<Long> unusingOrgIds = getUnusingOrgIds(orgIds);
        List<DynamicObject> billList = null;
        // Rebuilds bill objects from the current history rows of each org, using the converter
        // that matches the app's entity type.
        if("odaom".equals(appId)){
            billList = HBOSOrgHistoryEntityFieldValueConverter.getInstance("1070", "adminorg").
                    assembleHistoryDynamicObjectToDynamicObject(billEntityNumber, orgIds);
        } else {
            billList = HBOSOrgHistoryEntityFieldValueConverter.getInstance("1010", "adminorg").
                    assembleHistoryDynamicObjectToDynamicObject(billEntityNumber, orgIds);
        }
        List<HistoryObjectInfoMdoel> historyOrgInfoMdoels = Lists.newArrayListWithExpectedSize(orgs.length);
        List<HistoryObjectInfoMdoel> unusingOrgInfoModels = Lists.newArrayListWithExpectedSize(unusingOrgIds.size());
        // The current user is recorded as the trace person on every bill.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        try {
            // Formatting then parsing with a date-only pattern strips the time, so an operation at
            // 14:30 gets an effective date of 00:00 the same day.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            String prepareString = sdf.format(new Date());
            Date date = sdf.parse(prepareString);
            // With a key other than enable or disable no models are built, but the facade call and
            // the bill save below still run.
            if (HRStringUtils.equals("enable", operateKey)){
                billList.forEach(billDyn -> {
                    // Each bill gets a freshly generated id, so it is saved as a new row rather
                    // than overwriting the history row it was built from.
                    Long billId = genBillId(billEntityNumber);
                    // Read before the id is overwritten; this is the org id, used to match against
                    // unusingOrgIds.
                    Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(billDyn, "adminorg");
                    billDyn.set("id", billId);
                    billDyn.set("enable", "1");
                    billDyn.set("changeoper", 1070L);
                    billDyn.set("effectstatus", "1");
                    billDyn.set("tracepeople", userId);
                    billDyn.set("changedesc", ResManager.loadKDString("组织启用", "AdminOrgEnableOp_0", "hrmp-hbos-opplugin", new Object[0]));
                    billDyn.set("effdt", date);
                    HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(
                            AdminOrgEventService.generateEventDynamicObject(eventEntityNumber, billEntityNumber, billId, 0L, "C"
                                    , HRAdminOrgConstants.CHANGE_OPER_ENABLE_OR_DISABLE_ID), billDyn, "effdt");
                    historyOrgInfoMdoels.add(model);
                    // The same model object goes into both lists, so the history save and the
                    // org-team and strategy work see the same bill.
                    if(unusingOrgIds.contains(orgId)){
                        unusingOrgInfoModels.add(model);
                    }
                });
            } else if (HRStringUtils.equals("disable", operateKey)) {
                billList.forEach(billDyn -> {
                    Long billId = genBillId(billEntityNumber);
                    billDyn.set("id", billId);
                    billDyn.set("enable", "0");
                    // Group and company types get change operation 1030, and every other type gets
                    // 1040; enabling always uses 1070.
                    Long typeId = billDyn.getLong("adminorgtype");
                    if (typeId.equals(AdminOrgValidatorServiceHelper.TYPE_GROUP) || typeId.equals(AdminOrgValidatorServiceHelper.TYPE_COMPANY)){
                        billDyn.set("changeoper", 1030L);
                    } else {
                        billDyn.set("changeoper", 1040L);
                    }

                    billDyn.set("effectstatus", "1");
                    billDyn.set("tracepeople", userId);
                    billDyn.set("changedesc", ResManager.loadKDString("组织禁用", "AdminOrgEnableOp_1", "hrmp-hbos-opplugin", new Object[0]));
                    billDyn.set("effdt", date);
                    HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(
                            AdminOrgEventService.generateEventDynamicObject(eventEntityNumber, billEntityNumber, billId, 0L, "C"
                                    , HRAdminOrgConstants.CHANGE_OPER_ENABLE_OR_DISABLE_ID), billDyn, "effdt");
                    historyOrgInfoMdoels.add(model);
                });
            }
            // Saves and applies every bill as a history version keyed on its "effdt" value.
            EntityHistoryFacade facade = new EntityHistoryFacade(entityType,"adminorg");
            facade.batchSaveAndEffectDataHis(historyOrgInfoMdoels);
            // When the call comes from a service ("fromservice" is anything but "no"), the bill
            // rows themselves are not saved, only the history versions.
            if (HRStringUtils.equals(fromService, "no")){
                HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(billEntityNumber);
                serviceHelper.save(billList.toArray(new DynamicObject[0]));
            }
            // Follow-up work runs only after the history save succeeded, so a failure there stops
            // the team, relation and strategy updates.
            if (HRStringUtils.equals("enable", operateKey)) {
                AdminOrgOperateServiceHelper.beginOperationTransaction(orgs, "enable", recLogIdList);
                changeTeamCoopRel(billList);
                syncOrgTeam(unusingOrgInfoModels);
                logger.error("beginOperationTransaction of saveStrategy unusingOrgInfoModels.size()="+unusingOrgInfoModels.size());
                saveStrategy(unusingOrgInfoModels);
            } else if (HRStringUtils.equals("disable", operateKey)) {
                // Disabling also disables work groups and cooperation relations for every selected
                // org, and asks the remote strategy service to disable their strategies; no
                // unusing filter applies here.
                AdminOrgOperateServiceHelper.beginOperationTransaction(orgs, "disable", recLogIdList);
                WorkGroupHelper.disableWorkGroup(orgIds);
                disableTeamCoopRel(billList);
                // 禁用时通过远程服务标记管控策略禁用
                HRMServiceHelper.invokeHRMPService("hbss", "IHBSSStrategyService",
                        "disableStrategy", new Object[]{new ArrayList<>(orgIds)});
            }
        } catch (ParseException parseException) {
            // A parse failure of the date string is logged and rethrown as a business exception,
            // which aborts the operation.
            logger.error(parseException.getMessage());
            throw new KDBizException(parseException.getMessage());
        }
    }

    /**
     * Builds one admin org object per model, keyed by the id of the model's event object, and
     * hands the map to the org-team facade as new admin-org teams.
     */
    private void syncOrgTeam(List<HistoryObjectInfoMdoel> newModelList) {
        AdminOrgPageInfoModel pageInfomodel = getAdminOrgPageInfo();
        String orgPageNumber = pageInfomodel.getAdminOrgPageNumber();
        HRBaseServiceHelper orgServiceHelper = new HRBaseServiceHelper(orgPageNumber);
        List<String> orgFieldsList = HistoryEntityUtils.getFieldsNameList(orgPageNumber);
        List<String> billFieldsList = HistoryEntityUtils.getFieldsNameList(pageInfomodel.getBillEntityNumber());

        Map<Long, DynamicObject> teamOrgMap = Maps.newHashMapWithExpectedSize(newModelList.size());
        newModelList.forEach(model -> {
            DynamicObject orgBill = model.getModifiedDynObj();
            DynamicObject eventDyn = model.getEventDynObj();
            DynamicObject orgDyn = generageAdminOrgDyn(orgServiceHelper, orgFieldsList, billFieldsList, orgBill);
            teamOrgMap.put(eventDyn.getLong("id"), orgDyn);
        });
        OrgTeamSynFacade.addNewOrgTeam(HBOSAdminOrgConstants.ORGTEAM_TEAMTYPE_ADMINORG,
                HBOSAdminOrgConstants.ORGTEAM_ORGTYPE_NORMAL, teamOrgMap, "effdt");
    }

    /**
     * Copies only the fields that exist on both the org page and the bill entity, so bill-only
     * fields are dropped.
     */
    private DynamicObject generageAdminOrgDyn(HRBaseServiceHelper serviceHelper, List<String> fieldsList, List<String> billFieldsList, DynamicObject orgBill){
        DynamicObject orgDyn = serviceHelper.generateEmptyDynamicObject();
        fieldsList.forEach(fieldName -> {
            if(billFieldsList.contains(fieldName)) {
                orgDyn.set(fieldName, orgBill.get(fieldName));
            }
        });
        // The id must be the org id, not the bill id, which was replaced with a generated one.
        orgDyn.set("id", HistoryEntityUtils.getDynamicObjectFieldId(orgBill, "adminorg"));
        return orgDyn;
    }

    /**
     * Each org is sent to the remote strategy service as a bare object holding only its id and a
     * parent reference built from the bill's parent id.
     */
    private void saveStrategy(List<HistoryObjectInfoMdoel> newModelList){
        HRBaseServiceHelper adminOrgHelper = new HRBaseServiceHelper(getAdminOrgPageInfo().getAdminOrgPageNumber());
        List<DynamicObject> orgList = Lists.newArrayListWithExpectedSize(newModelList.size());
        for(HistoryObjectInfoMdoel model : newModelList) {
            DynamicObject adminOrgDy = adminOrgHelper.generateEmptyDynamicObject();
            Long adminOrgId = HistoryEntityUtils.getDynamicObjectFieldId(model.getModifiedDynObj(), "adminorg");
            Long parentId   = HistoryEntityUtils.getDynamicObjectFieldId(model.getModifiedDynObj(), "parent");
            DynamicObject parentDyn = adminOrgHelper.generateEmptyDynamicObject();
            parentDyn.set("id", parentId);
            adminOrgDy.set("id", adminOrgId);
            adminOrgDy.set("parent", parentDyn);
            orgList.add(adminOrgDy);
        }
        logger.error("saveStrategy of addStrategyByNewOrg orgList.size()="+orgList.size());
        HRMServiceHelper.invokeHRMPService("hbss", "IHBSSService", "addStrategyByNewOrg", new Object []{orgList});

    }

    /**
     * Queries haos_adminorg for the given ids whose "adminorg.enable" is "2". For ids [1, 2, 3]
     * where only org 2 matches, the result is [2]. An empty input gives an empty result.
     */
    private static List<Long> getUnusingOrgIds(List<Long> orgIds){
        List<Long> unusingOrgIds = Lists.newArrayListWithExpectedSize(orgIds.size());

        QFilter idFilter           = new QFilter("id", "in",  orgIds);
        QFilter enableFilter       = new QFilter("adminorg.enable", "=", "2");
        QFilter[] orgStructIdFilterArray = {idFilter, enableFilter};

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_adminorg");
        DynamicObject[] unusingOrgDyns    = serviceHelper.queryOriginalArray("id, enable", orgStructIdFilterArray);
        Arrays.stream(unusingOrgDyns).forEach(unusingOrgDyn -> {
            Long orgId = unusingOrgDyn.getLong("id");
            unusingOrgIds.add(orgId);
        });
        return unusingOrgIds;
    }

    /**
     * Builds one enabled cooperation relation per bill, linking the org to a team whose id is
     * taken from the bill's "parent" value, and passes them all to the report helper in one call.
     */
    void changeTeamCoopRel(List<DynamicObject> billList){

        DynamicObjectCollection coopRels = new DynamicObjectCollection();
        billList.forEach(billDyn -> {

            DynamicObject coopRel = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_teamcooprel"));
            coopRel.set("org", TeamCoopRelReportServiceHelper.genDycObject("hbss_adminorg",
                    billDyn.get("adminorg_id")));
            coopRel.set("cooporgteamid", TeamCoopRelReportServiceHelper.genDycObject("hbss_orgteam",
                    billDyn.get("parent")));
            coopRel.set("enable","1");
            coopRels.add(coopRel);
        });
        TeamCoopRelReportServiceHelper.changeReportTeamCoopRel(
                "hbos_teamcooprel", "hbss_adminorg",coopRels.toArray(new DynamicObject[0]));

    }

    /**
     * Mirrors changeTeamCoopRel with enable "0" and sends the relations to the helper's disable
     * method instead.
     */
    void disableTeamCoopRel(List<DynamicObject> billList){

        DynamicObjectCollection coopRels = new DynamicObjectCollection();
        billList.forEach(billDyn -> {

            DynamicObject coopRel = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_teamcooprel"));
            coopRel.set("org", TeamCoopRelReportServiceHelper.genDycObject("hbss_adminorg",
                    billDyn.get("adminorg_id")));
            coopRel.set("cooporgteamid", TeamCoopRelReportServiceHelper.genDycObject("hbss_orgteam",
                    billDyn.get("parent")));
            coopRel.set("enable","0");
            coopRels.add(coopRel);
        });
        TeamCoopRelReportServiceHelper.disableReportTeamCoopRel(
                "hbos_teamcooprel", "hbss_adminorg",coopRels.toArray(new DynamicObject[0]));
    }

    /**
     * Cancels only when every org failed, meaning there are no successes and at least one failure;
     * a partial failure lets the operation continue.
     */
    private void setOperationResult(AdminOrgOperationResultModel result, BeforeOperationArgs e){
        if(result.getSuccessOrgIdList().size() == 0 && result.getFaildOrgIdList().size() > 0){
            e.setCancel(true);
            // The message under key 0 is preferred; otherwise the loop keeps overwriting it,
            // leaving the last value in map iteration order.
            String message = result.getErrorMessageMap().get(0L);
            if(HRStringUtils.isEmpty(message)){
                Map<Long, String> errorMessageMap = result.getErrorMessageMap();
                for(Map.Entry<Long, String> entry : errorMessageMap.entrySet()){
                    message = entry.getValue();
                }
            }
            e.setCancelMessage(message);
        }
        // Runs whether or not the operation was cancelled.
        this.recLogIdList = result.getRecLogIdList();
    }

    /**
     * Asks the ORM for a new long id for the given bill entity.
     */
    private static Long genBillId(String billEntityNumber){
        return ORM.create().genLongId(billEntityNumber);
    }
}
