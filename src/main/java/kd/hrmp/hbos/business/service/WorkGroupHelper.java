/*
 * Static lookups and builders for work groups and their members. Entity numbers come from one
 * shared WorkGroupPageInfoModel. Each history entity model pairs an entity with the entity of the
 * same number suffixed "his". Change events are built without being stored, for the caller to feed
 * into history writes, and disableWorkGroup updates the matching groups in place.
 */
package kd.hrmp.hbos.business.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.his.AdminOrgEventService;
import kd.hrmp.hbos.common.model.WorkGroupPageInfoModel;

/**
 * 工作小组及小组成员：查询、历史模型、变动事件与停用
 */
public class WorkGroupHelper {

    private static final String WORK_GROUP_EVENT = "hbos_workgroupchgevent";

    /**
     * This shared instance is used only to read entity numbers, whereas getDefaultModel hands each
     * caller a fresh model.
     */
    private static final WorkGroupPageInfoModel MODEL = new WorkGroupPageInfoModel();

    public static WorkGroupPageInfoModel getDefaultModel() {
        return new WorkGroupPageInfoModel();
    }

    public static DynamicObject[] getAllRelByGroupId(Long groupId) {
        // Loads every member row of the group, with only its id and groperstatus.
        return new HRBaseServiceHelper(MODEL.getGrouppersonPageNumber()).query("id,groperstatus",
                new QFilter[]{new QFilter("workgroup", "=", groupId)});
    }

    public static HistoryEntityModel structGroupPersonHistoryEntityModel() {
        // The history entity number is the member entity number with "his" appended.
        return new HistoryEntityModel(MODEL.getGrouppersonPageNumber(), MODEL.getGrouppersonPageNumber() + "his", null);
    }

    public static HistoryEntityModel structWorkGroupHistoryEntityModel() {
        return new HistoryEntityModel(MODEL.getWorkgroupPageNumber(), MODEL.getWorkgroupPageNumber() + "his", null);
    }

    /**
     * An unsaved change event of the business object: its source entity and app, the event class
     * and the operate type ("2" new, "3" modify), by the current user now.
     */
    public static DynamicObject operateEvent(String boId, String eventClass, String entityNumber, String operateType) {
        // boId is parsed with Long.valueOf, so a non-numeric id throws NumberFormatException. The
        // event entity is always the work group event entity, whatever entityNumber is.
        DynamicObject event = AdminOrgEventService.generateEventDynamicObject(WORK_GROUP_EVENT, entityNumber,
                Long.valueOf(boId), 0L, "1", null);
        event.set("operatetype", operateType);
        event.set("eventcls", eventClass);
        return event;
    }

    /**
     * Drops the time of day from the date.
     */
    public static Date dateTran(Date date) {
        return HRDateTimeUtils.getTrancateDateFromDate(date);
    }

    public static DynamicObject[] getAllGroupByGroupIds(List<Long> groupIds) {
        return new HRBaseServiceHelper(MODEL.getWorkgroupPageNumber()).query("id",
                new QFilter[]{new QFilter("id", "in", groupIds)});
    }

    /**
     * The org-team row of the org (its orgtype tells admin org, project team or virtual team), or
     * null when the org has none.
     */
    public static DynamicObject getOrgTypeByOrgId(Long orgId) {
        // Looks the row up by id, with orgtype.number as the field that tells the org kinds apart.
        return new HRBaseServiceHelper("hbss_orgteam").queryOne("id,orgtype.number", orgId);
    }

    public static DynamicObject[] getAllWorkGroupByOrgId(Long orgId) {
        // Returns every group of the org, whatever its enable state.
        return new HRBaseServiceHelper(MODEL.getWorkgroupPageNumber()).query("id,number,name",
                new QFilter[]{new QFilter("adminorg", "=", orgId)});
    }

    /**
     * The enabled work groups of the orgs are disabled.
     */
    public static void disableWorkGroup(List<Long> orgIds) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(MODEL.getWorkgroupPageNumber());
        // Only groups with enable code "1" are loaded, so groups in any other state stay
        // untouched. Each loaded group is set to "0" and the batch is written back with update.
        DynamicObject[] groups = helper.query("id,enable",
                new QFilter[]{new QFilter("adminorg", "in", orgIds), new QFilter("enable", "=", "1")});
        for (DynamicObject group : groups) {
            group.set("enable", "0");
        }
        helper.update(groups);
    }
}
