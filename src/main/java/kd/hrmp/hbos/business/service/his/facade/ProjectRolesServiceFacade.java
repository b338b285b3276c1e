/*
 * Collects the team ids and loads every role under those teams that is not disabled. Each role is
 * marked disabled with an end date of now and wrapped with a disable event built from event type
 * "3" and the "dodisable" operation. All the versions are then saved and put into effect in one
 * batch call.
 */
package kd.hrmp.hbos.business.service.his.facade;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hrmp.hbos.business.service.ProjectRolesEventServiceHelper;
import kd.hrmp.hbos.business.service.model.ProjectRolesEventModel;
import kd.hrmp.hbos.common.enums.BusinessStateEnum;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

/**
 * Project roles seen from their teams.
 */
public class ProjectRolesServiceFacade {

    /** Every role of the teams that is not yet disabled is disabled from today, as a new version. */
    public static void disableProjRolesByProjTeam(DynamicObjectCollection projTeams, ProjectRoleInfoModel model) {
        List<Long> teamIds = new ArrayList<>(projTeams.size());
        projTeams.forEach(team -> teamIds.add(team.getLong("id")));
        // Roles that are already disabled are filtered out, so calling this again adds no second
        // disable version for them.
        DynamicObject[] roles = new HRBaseServiceHelper(model.getProjectRolesPageNumber()).loadDynamicObjectArray(new QFilter[]{
                new QFilter("projteam.id", "in", teamIds), new QFilter("enable", "!=", BusinessStateEnum.DISABLE.getCode())});
        List<HistoryObjectInfoMdoel> versions = new ArrayList<>(roles.length);
        for (DynamicObject role : roles) {
            role.set("enable", BusinessStateEnum.DISABLE.getCode());
            // The time is read once per role, not once for the whole batch.
            role.set("enddate", new Date());
            versions.add(new HistoryObjectInfoMdoel(ProjectRolesEventServiceHelper.getProjRolesEventModel(role,
                    ProjectRolesEventModel.getInstance("3"), model, "dodisable"), role, "enddate"));
        }
        // Nothing is written inside the loop. All changes reach storage through this single call,
        // after every role has been changed in memory.
        ProjectRolesEventServiceHelper.batchSaveAndEffectDataHis(versions, model);
    }
}
