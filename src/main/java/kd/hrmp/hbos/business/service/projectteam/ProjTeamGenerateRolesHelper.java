/*
 * Reads in one query which of the given teams already have a preset or person-in-charge role, then
 * walks the rows. It warns on and skips those teams and builds one role with its change event for
 * every other team. The roles are written together through ProjectRolesEventServiceHelper as
 * history versions effective from their start date. The returned OperationResult holds only the
 * warnings.
 */
package kd.hrmp.hbos.business.service.projectteam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hrmp.hbos.business.service.ProjectRolesEventServiceHelper;
import kd.hrmp.hbos.business.service.model.ProjectRolesEventModel;
import kd.hrmp.hbos.common.enums.BusinessStateEnum;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * Gives each newly enabled project team its system-preset role: the team's person in charge,
 * enabled from the team's start date. A team that already has a person-in-charge role or a preset
 * role keeps its roles, and the result says so.
 */
public class ProjTeamGenerateRolesHelper {

    public static OperationResult generateProjTeamRolesAndPreset(List<Long> projTeamIds, DynamicObject[] dataEntities,
            String pageValue, ProjectTeamPageInfoModel model) {
        OperationResult result = new OperationResult();
        ProjectRoleInfoModel roleModel = model.getProjectRoleInfoModel();
        HRBaseServiceHelper roleHelper = new HRBaseServiceHelper(roleModel.getProjectRolesPageNumber());
        // Both filters in the array must match, so a role counts only if it belongs to one of the
        // teams and is either system-preset (source "2") or a person-in-charge role.
        QFilter kept = new QFilter("source", "=", "2").or(new QFilter("isdutypers", "=", true));
        Set<Long> teamsWithRole = Arrays.stream(roleHelper.query("projteam", new QFilter[]{
                new QFilter("projteam.id", "in", projTeamIds), kept})).map(role -> role.getLong("projteam.id"))
                .collect(Collectors.toSet());
        List<HistoryObjectInfoMdoel> newRoles = new ArrayList<>(dataEntities.length);
        for (DynamicObject row : dataEntities) {
            // On enable the row only references the team; on other pages the row is the team
            // itself.
            DynamicObject team = "enable".equals(pageValue) ? row.getDynamicObject("projteam") : row;
            // Set.add returns false for a team found by the query and also for a team already
            // handled earlier in this batch, so two rows for one team yield one role and one
            // warning.
            if (!teamsWithRole.add(team.getLong("id"))) {
                OperateErrorInfo info = new OperateErrorInfo();
                info.setLevel(ErrorLevel.Warning);
                // A warning, not an error, so the remaining teams still get their roles.
                info.setMessage(String.format(ResManager.loadKDString("项目团队【%s】已有负责人角色，未生成预置角色。",
                        "ProjTeamGenerateRolesHelper_0", "hrmp-hbos-business", new Object[0]), team.getString("name")));
                result.getAllErrorOrValidateInfo().add(info);
                continue;
            }
            Date startDate = row.getDate("startdate");
            DynamicObject role = roleHelper.generateEmptyDynamicObject();
            role.set("number", NumberGenerater.getInstance().generaterNextNumber(new Date(), "PROJROLE"));
            role.set("name", String.format(ResManager.loadKDString("%s负责人", "ProjTeamGenerateRolesHelper_1",
                    "hrmp-hbos-business", new Object[0]), team.getString("name")));
            role.set("projteam", team.getLong("id"));
            role.set("isdutypers", true);
            role.set("source", "2");
            role.set("status", "C");
            role.set("enable", BusinessStateEnum.ENABLE.getCode());
            // Read from the row, not the team; a row without a start date takes the current time.
            role.set("startdate", startDate == null ? new Date() : startDate);
            newRoles.add(new HistoryObjectInfoMdoel(ProjectRolesEventServiceHelper.getProjRolesEventModel(role,
                    ProjectRolesEventModel.getInstance("1"), roleModel, "enable"), role, "startdate"));
        }
        // Runs once after the loop, so no role is stored before every row has been checked.
        ProjectRolesEventServiceHelper.batchSaveAndEffectBoDataHis(newRoles, roleModel);
        return result;
    }
}
