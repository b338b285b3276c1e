/*
 * Saves project roles by flagging the standard operation as cancelled and writing history records
 * itself. The effective operation key comes from the option variable "operateKey", falling back to
 * the event key. The distinct role and team ids of the batch are used to load the stored roles and
 * each team's current main-responsible role. When a role in the batch is flagged isdutypers, that
 * team's existing main role is first demoted through a change history entry. The batch roles are
 * then split into new, modify or change saves. For "savechange", duty work roles and work-role
 * history are also synchronized.
 */
package kd.hrmp.hbos.opplugin.web.project;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.business.service.ProjectRolesEventServiceHelper;
import kd.hrmp.hbos.business.service.ProjectRolesServiceHelper;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.business.service.dutywork.facade.DutyWorkRolesSynFacade;
import kd.hrmp.hbos.business.service.model.ProjectRolesEventModel;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

/**
 * @desc: 项目角色保存操作插件
 */
public class ProjectRolesSaveOp extends HRDataBaseOp {
    /**
     * Serves as the key under which interaction confirmation results are looked up and as the id
     * of the interaction exception.
     */
    private static final String CLASS_NAME = ProjectRolesSaveOp.class.getName();
    private ProjectRoleInfoModel projectRoleInfoModel;
    private void initProjectRoleInfo(ProjectRoleInfoModel projectRoleInfoModel){
        this.projectRoleInfoModel = projectRoleInfoModel;
    }

    protected ProjectRoleInfoModel getProjectRoleInfo(){
        return new ProjectRoleInfoModel();
    }

    /**
     * 初始化
     */
    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        initProjectRoleInfo(getProjectRoleInfo());
    }

    /**
     * 操作事务开始
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        e.setCancelOperation(true);
        // For example, an option variable "operateKey" set to "savechange" overrides an event key
        // of "save".
        String operationKey = (String)operateOption.getVariables().getOrDefault("operateKey",e.getOperationKey());
        DynamicObject[] datas = e.getDataEntities();
        List<Long> roleIdList = new ArrayList<>(datas.length);
        List<Long> projTeamIdList = new ArrayList<>(datas.length);
        Map<Long, DynamicObject> roleMap = Maps.newHashMapWithExpectedSize(datas.length);
        // The id lists skip duplicates with a linear contains check. If an id appears twice,
        // roleMap keeps the later row. For example, two roles in team 7 give projTeamIdList [7].
        for (DynamicObject role : datas) {
            Long id = role.getLong("id");
            if (!roleIdList.contains(id)) {
                roleIdList.add(id);
            }
            Long projteamId = role.getLong("projteam.id");
            if (!projTeamIdList.contains(projteamId)) {
                projTeamIdList.add(projteamId);
            }
            roleMap.put(role.getLong("id"), role);
        }
        //获取按照项目角色id来获取项目角色列表
        DynamicObject[] projectRolesInfoList = ProjectRolesServiceHelper.getProjectRolesInfoList(roleIdList,projectRoleInfoModel);
        //按照项目团队来获取主负责人项目角色
        DynamicObject[] mainProjectRolesInfoList = ProjectRolesServiceHelper.getMianProjRolesByProjectTeam(projTeamIdList,projectRoleInfoModel);
        Map<Long, DynamicObject> projTeamIdMainProjectRoleMap = new HashMap<>(mainProjectRolesInfoList.length);
        // If several main roles are returned for one team, the last one replaces the earlier ones
        // in the map.
        Arrays.stream(mainProjectRolesInfoList).forEach(mainProjectRolesInfo->projTeamIdMainProjectRoleMap.put(mainProjectRolesInfo.getLong("projteam.id"),mainProjectRolesInfo));
        if (operationKey.equals("savechange")) {
            //变更保存
            //取消变更保存时主负责人项目角色变更
            doChangeSaveForMianProjRoles(e, datas, projTeamIdMainProjectRoleMap);
            // isModifySave is false here, but saveProjRolesInfo sends any key other than "save" or
            // "savenew" down the change path anyway.
            saveProjRolesInfo(e, datas, operationKey, false);
            DutyWorkRolesSynFacade.updateDutyWorkRoles(ProjectRolesServiceHelper.getTeamType(), ProjectRolesServiceHelper.getOrgType(), roleMap,"startdate");
            // Work roles are built from the same batch rows after they have been saved, then
            // stored as work-role history.
            DynamicObject[] workRoles = ProjectRolesServiceHelper.createWorkRole(datas, projectRoleInfoModel);
            WorkRoleServiceHelper.saveWorkRolesHis("3",workRoles);
        } else {
            //取消变更保存时主负责人项目角色变更
            doChangeSaveForMianProjRoles(e, datas, projTeamIdMainProjectRoleMap);
            // If any id in the batch already exists, the stored roles are saved through the modify
            // path and the others as new.
            if (projectRolesInfoList != null && projectRolesInfoList.length != 0) {
                //执行修改保存
                List<Long> storedIdList = Arrays.stream(projectRolesInfoList).map(role -> role.getLong("id")).collect(Collectors.toList());
                // For example, batch ids 10 and 11 with only 10 stored: 10 goes to the modify call
                // and 11 to the new call. The same ids filtered two ways split the batch with no
                // overlap.
                saveProjRolesInfo(e, Arrays.stream(datas).filter(role -> storedIdList.contains(role.getLong("id"))).toArray(DynamicObject[]::new), operationKey, true);
                saveProjRolesInfo(e, Arrays.stream(datas).filter(role -> !storedIdList.contains(role.getLong("id"))).toArray(DynamicObject[]::new), operationKey, false);
            } else {
                //创建的不涉及删减旧数据插入
                saveProjRolesInfo(e, datas, operationKey, false);
            }
        }
    }

    /**
     * Only roles flagged isdutypers can displace their team's main role. The displaced role has
     * isdutypers cleared and is queued as a "savechange" history entry keyed on startdate. This
     * runs before the batch's own roles are saved, and it runs on every branch. If nothing is
     * displaced, the batch call receives an empty list.
     */
    private void doChangeSaveForMianProjRoles(BeginOperationTransactionArgs e, DynamicObject[] datas, Map<Long, DynamicObject> projTeamIdMainProjectRoleMap){
        List<HistoryObjectInfoMdoel> changeModelList = new ArrayList<>();
        HistoryObjectInfoMdoel model = null;
        for (DynamicObject role : datas) {
            Long projteamId = role.getLong("projteam.id");
            DynamicObject mainProjectRolesInfo = projTeamIdMainProjectRoleMap.get(projteamId);
            if (role.getBoolean("isdutypers")) {
                if (mainProjectRolesInfo != null && role.getLong("id") != mainProjectRolesInfo.getLong("id")) {
                    mainProjectRolesInfo.set("isdutypers", false);
                    //直接保存变更保存更新
                    model = new HistoryObjectInfoMdoel(ProjectRolesEventServiceHelper.getProjRolesEventModel(mainProjectRolesInfo, ProjectRolesEventModel.getInstance("3"), projectRoleInfoModel,"savechange"),mainProjectRolesInfo, "startdate");
                    changeModelList.add(model);
                }
            }
        }
        ProjectRolesEventServiceHelper.batchSaveAndEffectDataHis(changeModelList, projectRoleInfoModel);
    }


    /**
     * 启动字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // The demotion loop in doChangeSaveForMianProjRoles reads projteam and isdutypers.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("projteam");
        fieldKeys.add("isdutypers");
    }

    /**
     * Sorts each role into one of three lists. Any key other than "save" or "savenew" uses the
     * change list. Otherwise isModifySave picks the modify list, or else the new list, which sets
     * status to "C" and builds its event from instance "1" instead of "3". All three batch calls
     * run every time, even with empty lists.
     */
    private void saveProjRolesInfo(BeginOperationTransactionArgs e, DynamicObject[] datas, String operationKey,boolean isModifySave) {
        List<HistoryObjectInfoMdoel> newModelList = new ArrayList<>();
        List<HistoryObjectInfoMdoel> modifyModelList = new ArrayList<>();
        List<HistoryObjectInfoMdoel> changeModelList = new ArrayList<>();
        HistoryObjectInfoMdoel model = null;
        for (DynamicObject role: datas) {
            //默认都是手工来源
            role.set("source","1");
            if (!operationKey.equals("savenew") && !operationKey.equals("save")) {
                //直接保存变更保存更新
                model = new HistoryObjectInfoMdoel(ProjectRolesEventServiceHelper.getProjRolesEventModel(role, ProjectRolesEventModel.getInstance("3"), projectRoleInfoModel,operationKey),role, "startdate");
                changeModelList.add(model);
            }else if(isModifySave){
                //修改保存
                model = new HistoryObjectInfoMdoel(ProjectRolesEventServiceHelper.getProjRolesEventModel(role, ProjectRolesEventModel.getInstance("3"), projectRoleInfoModel,operationKey),role, "startdate");
                modifyModelList.add(model);
            } else {
                //保存新建或者保存关闭新建操作的情况直接构造项目角色，直接生效
                role.set("status", "C");
                model = new HistoryObjectInfoMdoel(ProjectRolesEventServiceHelper.getProjRolesEventModel(role, ProjectRolesEventModel.getInstance("1"), projectRoleInfoModel,operationKey),role, "startdate");
                newModelList.add(model);
            }
        }
        //批量保存新增项目角色，从status是B到C
        ProjectRolesEventServiceHelper.batchSaveAndEffectBoDataHis(newModelList, projectRoleInfoModel);
        //批量修改保存
        ProjectRolesEventServiceHelper.batchModifyAndEffectBoDataHis(modifyModelList, projectRoleInfoModel);
        ProjectRolesEventServiceHelper.batchSaveAndEffectDataHis(changeModelList, projectRoleInfoModel);

    }

    /**
     * Returns true only when a result for CLASS_NAME recorded in the "interactionconfirmresult"
     * option variable equals "Yes". A recorded result with any other value returns false. With no
     * recorded result, it throws a warning-level interaction exception to ask the user to confirm
     * replacing the team's main role.
     */
    private boolean showInteractiveMessage(){
        String confirmResultString = getOption().getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
        if (confirmResult.getResults().containsKey(CLASS_NAME)) {
            String result = confirmResult.getResults().get(CLASS_NAME);
            if ("Yes".equals(result)){
                return true;
            }else{
                return false;
            }
        }
        InteractionContext interactionContext = new InteractionContext();
        OperateErrorInfo errorInfo = new OperateErrorInfo();
        errorInfo.setMessage(ResManager.loadKDString("你正在操作的角色会替代原有角色成为本组织的主负责人角色", "ProjectRolesSaveOp_2", "hrmp-hbos-opplugin", new Object[0]));
        errorInfo.setLevel(ErrorLevel.Warning);
        interactionContext.addOperateInfo(errorInfo);
        throw new KDInteractionException(CLASS_NAME, interactionContext);
    }
}
