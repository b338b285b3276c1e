package kd.hrmp.hbos.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hrmp.hbos.business.service.model.ProjectRolesEventModel;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

public class ProjectRolesEventServiceHelper {

    public static DynamicObject getProjRolesEventModel(DynamicObject role, ProjectRolesEventModel eventModel,
            ProjectRoleInfoModel model, String operateKey) {
        throw new UnsupportedOperationException("project roles and teams");
    }

    public static void batchSaveAndEffectDataHis(String hisEntityNumber, List<HistoryObjectInfoMdoel> models,
            ProjectRoleInfoModel model) {
        throw new UnsupportedOperationException("project roles and teams");
    }

    public static void batchSaveAndEffectDataHis(List<HistoryObjectInfoMdoel> models, ProjectRoleInfoModel model) {
        throw new UnsupportedOperationException("project roles and teams");
    }

    public static void batchSaveAndEffectBoDataHis(List<HistoryObjectInfoMdoel> models, ProjectRoleInfoModel model) {
        throw new UnsupportedOperationException("project roles and teams");
    }

    public static void batchModifyAndEffectBoDataHis(List<HistoryObjectInfoMdoel> models, ProjectRoleInfoModel model) {
        throw new UnsupportedOperationException("project roles and teams");
    }
}
