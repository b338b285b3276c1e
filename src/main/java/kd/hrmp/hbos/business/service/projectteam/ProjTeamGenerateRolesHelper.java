package kd.hrmp.hbos.business.service.projectteam;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

public class ProjTeamGenerateRolesHelper {

    public static OperationResult generateProjTeamRolesAndPreset(List<Long> projTeamIds, DynamicObject[] dataEntities,
            String pageValue, ProjectTeamPageInfoModel model) {
        throw new UnsupportedOperationException("project roles and teams");
    }
}
