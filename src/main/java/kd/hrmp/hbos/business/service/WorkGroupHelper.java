package kd.hrmp.hbos.business.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hrmp.hbos.common.model.WorkGroupPageInfoModel;

public class WorkGroupHelper {

    public static WorkGroupPageInfoModel getDefaultModel() {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static DynamicObject[] getAllRelByGroupId(Long groupId) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static HistoryEntityModel structGroupPersonHistoryEntityModel() {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static HistoryEntityModel structWorkGroupHistoryEntityModel() {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static DynamicObject operateEvent(String boId, String eventClass, String entityNumber, String operateType) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static Date dateTran(Date date) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static DynamicObject[] getAllGroupByGroupIds(List<Long> groupIds) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static DynamicObject getOrgTypeByOrgId(Long orgId) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static DynamicObject[] getAllWorkGroupByOrgId(Long orgId) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    /** Disables the enabled work groups of the orgs. */
    public static void disableWorkGroup(List<Long> orgIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper("hbos_workgroup");
        DynamicObject[] groups = helper.query("id,enable", new QFilter[]{new QFilter("adminorg", "in", orgIds),
                new QFilter("enable", "=", "1")});
        for (DynamicObject group : groups) {
            group.set("enable", "0");
        }
        helper.save(groups);
    }
}
