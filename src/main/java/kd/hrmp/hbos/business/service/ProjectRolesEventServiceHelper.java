package kd.hrmp.hbos.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hrmp.hbos.business.service.his.AdminOrgEventService;
import kd.hrmp.hbos.business.service.model.ProjectRolesEventModel;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

/**
 * Change events and history versions of project roles. The role operations cancel the platform's
 * own write, so these are the only writers of the role rows and their versions.
 */
public class ProjectRolesEventServiceHelper {

    /**
     * The change event of one role. A new role (id 0) gets its id here, so the event's sourcebo
     * and the business object the history creates are the same.
     */
    public static DynamicObject getProjRolesEventModel(DynamicObject role, ProjectRolesEventModel eventModel,
            ProjectRoleInfoModel model, String operateKey) {
        // The id must exist before the event is built, since the event records it as its source.
        if (role.getLong("id") == 0L) {
            role.set("id", ORM.create().genLongId(model.getProjectRolesPageNumber()));
        }
        DynamicObject event = AdminOrgEventService.generateEventDynamicObject(model.getProjectRolesChgEventPageNumber(),
                model.getProjectRolesPageNumber(), role.getLong("id"), 0L, "1", null);
        // The event's operate type comes from the event model's code.
        event.set("operatetype", eventModel.getCode());
        return event;
    }

    /** A new current version of each existing role in the given history entity. */
    public static void batchSaveAndEffectDataHis(String hisEntityNumber, List<HistoryObjectInfoMdoel> models,
            ProjectRoleInfoModel model) {
        // The history entity is passed in, so the role entity can write its versions to another
        // history entity.
        facade(model, hisEntityNumber).batchSaveAndEffectDataHis(models);
    }

    /** A new current version of each existing role; the previous one is closed. */
    public static void batchSaveAndEffectDataHis(List<HistoryObjectInfoMdoel> models, ProjectRoleInfoModel model) {
        batchSaveAndEffectDataHis(model.getProjectRolesHisPageNumber(), models, model);
    }

    /** New roles stored with their first effective version. */
    public static void batchSaveAndEffectBoDataHis(List<HistoryObjectInfoMdoel> models, ProjectRoleInfoModel model) {
        facade(model, model.getProjectRolesHisPageNumber()).batchSaveAndEffectBoDataHis(models);
    }

    /** Existing roles overwritten together with their current version. */
    public static void batchModifyAndEffectBoDataHis(List<HistoryObjectInfoMdoel> models, ProjectRoleInfoModel model) {
        facade(model, model.getProjectRolesHisPageNumber()).batchModifyAndEffectBoDataHis(models);
    }

    private static EntityHistoryFacade facade(ProjectRoleInfoModel model, String hisEntityNumber) {
        // Versions are matched to roles by "id".
        return new SingleEntityHistoryFacade(new HistoryEntityModel(model.getProjectRolesPageNumber(), hisEntityNumber, null), "id");
    }
}
