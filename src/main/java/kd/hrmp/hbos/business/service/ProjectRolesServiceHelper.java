package kd.hrmp.hbos.business.service;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.common.constants.HBOSAdminOrgConstants;
import kd.hrmp.hbos.common.enums.BusinessStateEnum;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

/**
 * Project roles as stored, and the work roles that stand for them. A project team is an org team
 * of type 1020 whose id is the team id; the work role of a project role has the role's id.
 */
public class ProjectRolesServiceHelper {

    private static final String WORK_ROLES = "hbos_workroles";

    public static DynamicObject[] getProjectRolesInfoList(List<Long> roleIds, ProjectRoleInfoModel model) {
        return new HRBaseServiceHelper(model.getProjectRolesPageNumber()).loadDynamicObjectArray(
                new QFilter("id", "in", roleIds).toArray());
    }

    /** The main (duty person) roles of the teams that are not disabled. */
    public static DynamicObject[] getMianProjRolesByProjectTeam(List<Long> projTeamIds, ProjectRoleInfoModel model) {
        // Roles not yet enabled are included; only disabled ones are left out.
        return new HRBaseServiceHelper(model.getProjectRolesPageNumber()).loadDynamicObjectArray(new QFilter[]{
                new QFilter("projteam.id", "in", projTeamIds), new QFilter("isdutypers", "=", true),
                new QFilter("enable", "!=", BusinessStateEnum.DISABLE.getCode())});
    }

    /** Team type under which project teams are synchronised as org teams. */
    public static Long getTeamType() {
        return HBOSAdminOrgConstants.ORGTEAM_TEAMTYPE_ADMINORG;
    }

    /** Org type of a project team. */
    public static Long getOrgType() {
        // The same org type id as in the class note.
        return 1020L;
    }

    /**
     * The work roles of the project roles: the stored one of each role refreshed, or a new one
     * with the role's id, under the role's team.
     */
    public static DynamicObject[] createWorkRole(DynamicObject[] projectRoles, ProjectRoleInfoModel model) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(WORK_ROLES);
        List<Long> ids = Arrays.stream(projectRoles).map(role -> role.getLong("id")).collect(Collectors.toList());
        // Work roles share their project role's id, so the stored ones are found by the role ids.
        Map<Long, DynamicObject> stored = Arrays.stream(helper.loadDynamicObjectArray(new QFilter("id", "in", ids).toArray()))
                .collect(Collectors.toMap(role -> role.getLong("id"), Function.identity()));
        // The result keeps the order of the given project roles.
        DynamicObject[] workRoles = new DynamicObject[projectRoles.length];
        for (int i = 0; i < projectRoles.length; i++) {
            DynamicObject role = projectRoles[i];
            DynamicObject workRole = stored.get(role.getLong("id"));
            // A role without a stored work role gets a new one with the role's id and status "C".
            if (workRole == null) {
                workRole = helper.generateEmptyDynamicObject();
                workRole.set("id", role.getLong("id"));
                workRole.set("status", "C");
            }
            // These fields are refreshed from the project role on every call, for stored and new
            // work roles alike.
            workRole.set("number", role.getString("number"));
            workRole.set("name", role.get("name"));
            workRole.set("description", role.get("description"));
            workRole.set("adminorg", role.getLong("projteam.id"));
            workRole.set("teamtype", getTeamType());
            workRole.set("orgtype", getOrgType());
            workRole.set("mainpeoincharge", role.getBoolean("isdutypers"));
            workRole.set("startdate", role.getDate("startdate"));
            workRole.set("enable", workRoleEnable(role.getString("enable")));
            workRoles[i] = workRole;
        }
        // The work roles are returned unsaved.
        return workRoles;
    }

    /** A work role's enable code ("0" disabled, "1" enabled, "2" not yet) from a project role's. */
    private static String workRoleEnable(String roleEnable) {
        if (BusinessStateEnum.ENABLE.getCode().equals(roleEnable)) {
            return "1";
        }
        // Any other code, null included, maps to "2".
        return BusinessStateEnum.DISABLE.getCode().equals(roleEnable) ? "0" : "2";
    }
}
