package kd.hrmp.hbos.business.service.projectteam;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbos.common.model.ReportingRelationModel;

public class ProjTeamRoleCptRelServiceHelper {

    public static void enableRelations(List<Long> ids, ReportingRelationModel model) {
        throw new UnsupportedOperationException("project roles and teams");
    }

    public static void disableRelations(List<Long> ids, ReportingRelationModel model) {
        throw new UnsupportedOperationException("project roles and teams");
    }

    public static void saveRelations(DynamicObject[] relations, ReportingRelationModel model) {
        throw new UnsupportedOperationException("project roles and teams");
    }

    public static void deleteRelations(List<Long> ids, ReportingRelationModel model) {
        throw new UnsupportedOperationException("project roles and teams");
    }

    public static String getEnableNameByCode(String code) {
        throw new UnsupportedOperationException("project roles and teams");
    }
}
