package kd.hrmp.hbos.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

public class ProjectRolesServiceHelper {

    public static DynamicObject[] getProjectRolesInfoList(List<Long> roleIds, ProjectRoleInfoModel model) {
        throw new UnsupportedOperationException("project roles and teams");
    }

    public static DynamicObject[] getMianProjRolesByProjectTeam(List<Long> projTeamIds, ProjectRoleInfoModel model) {
        throw new UnsupportedOperationException("project roles and teams");
    }

    public static Long getTeamType() {
        throw new UnsupportedOperationException("project roles and teams");
    }

    public static Long getOrgType() {
        throw new UnsupportedOperationException("project roles and teams");
    }

    public static DynamicObject[] createWorkRole(DynamicObject[] projectRoles, ProjectRoleInfoModel model) {
        throw new UnsupportedOperationException("project roles and teams");
    }
}
