package kd.hrmp.hbos.business.service.projectteam;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.common.enums.BusinessStateEnum;
import kd.hrmp.hbos.common.model.ReportingRelationModel;

/**
 * Reporting (cooperation) relations between project roles. A relation is saved as "2" (not yet
 * enabled), then enabled ("1") or disabled ("0"). The operations cancel the platform's own write,
 * so these are the only writers.
 */
public class ProjTeamRoleCptRelServiceHelper {

    public static void enableRelations(List<Long> ids, ReportingRelationModel model) {
        changeState(ids, model, "1", "enabledate");
    }

    public static void disableRelations(List<Long> ids, ReportingRelationModel model) {
        changeState(ids, model, "0", "disabledate");
    }

    /** New relations (not stored) inserted as not yet enabled; stored ones updated. */
    public static void saveRelations(DynamicObject[] relations, ReportingRelationModel model) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getEntityNumber());
        for (DynamicObject relation : relations) {
            // One lookup per relation. An id not found counts as new; stored relations keep their
            // enable value.
            if (helper.queryOne(relation.getLong("id")) == null) {
                relation.set("enable", "2");
            }
        }
        helper.save(relations);
    }

    public static void deleteRelations(List<Long> ids, ReportingRelationModel model) {
        new HRBaseServiceHelper(model.getEntityNumber()).deleteByFilter(new QFilter("id", "in", ids).toArray());
    }

    /** The name of a project role's business state ("0" not yet enabled, "1" enabled, "2" disabled). */
    public static String getEnableNameByCode(String code) {
        if ("0".equals(code)) {
            return ResManager.loadKDString("待启用", "ProjTeamRoleCptRelServiceHelper_0", "hrmp-hbos-business");
        }
        if (BusinessStateEnum.ENABLE.getCode().equals(code)) {
            return ResManager.loadKDString("已启用", "ProjTeamRoleCptRelServiceHelper_1", "hrmp-hbos-business");
        }
        // Any other code, null included, yields an empty string.
        return BusinessStateEnum.DISABLE.getCode().equals(code) ? ResManager.loadKDString("已禁用", "ProjTeamRoleCptRelServiceHelper_2", "hrmp-hbos-business") : "";
    }

    private static void changeState(List<Long> ids, ReportingRelationModel model, String enable, String dateField) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getEntityNumber());
        // Ids with no stored relation are skipped without error.
        DynamicObject[] relations = helper.loadDynamicObjectArray(new QFilter("id", "in", ids).toArray());
        for (DynamicObject relation : relations) {
            relation.set("enable", enable);
            // Stamped with today, time removed; the other date field keeps its value.
            relation.set(dateField, HRDateTimeUtils.getTrancateDateFromDate(new Date()));
        }
        helper.update(relations);
    }
}
