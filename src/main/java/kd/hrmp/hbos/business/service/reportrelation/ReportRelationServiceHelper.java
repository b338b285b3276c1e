package kd.hrmp.hbos.business.service.reportrelation;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class ReportRelationServiceHelper {

    public static DynamicObject[] queryReportRelsById(List<Long> ids) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static void saveReportRelHis(List<DynamicObject> relations, String operateType, String eventEntity,
            String hisEntity, String handleClassName, String sourceApp) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static void updateReportRelHis(List<DynamicObject> relations, String operateType, String eventEntity,
            String hisEntity, String handleClassName, String sourceApp) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static void enableReportRelHis(DynamicObject[] relations, String operateType, String eventEntity,
            String hisEntity, String handleClassName, String sourceApp) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static void disableReportRelHis(DynamicObject[] relations, String operateType, String eventEntity,
            String hisEntity, String handleClassName, String sourceApp) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static void changeReportRelHis(DynamicObject[] relations, String operateType, String eventEntity,
            String hisEntity, String handleClassName, String sourceApp) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static void saveReviseReportRel(DynamicObject[] relations, String operateType, String eventEntity,
            String hisEntity, String handleClassName, String sourceApp) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static void effectReportRel(String hisEntity, String handleClassName) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static void deleteReportRelHis(DynamicObject[] relations, String hisEntity, String handleClassName) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static void saveRelaitionRed(String operateType, DynamicObject[] relations, String relationEntity) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }
}
