package kd.hrmp.hbos.business.service.his.facade;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

public class ProjectRolesServiceFacade {

    public static void disableProjRolesByProjTeam(DynamicObjectCollection projTeams, ProjectRoleInfoModel model) {
        throw new UnsupportedOperationException("project roles and teams");
    }
}
