/*
 * Static helpers look up work roles by position, org or id, and write their history through a
 * SingleEntityHistoryFacade built on the model's role entity and history entity.
 * saveWorkRolesHisComm prepares each role's enable code, start date and event. saveVersions then
 * sorts the versions into revised, current and pending groups and sends each group to its own
 * facade call. deleteWorkRoles removes the history versions before the role rows.
 */
package kd.hrmp.hbos.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.his.AdminOrgEventService;
import kd.hrmp.hbos.common.model.WorkRolesPageInfoModel;

/**
 * Work roles: lookups and their history versions. Operate types of the history writes: "2" new
 * roles, "1" modify the current version, "3" change from the role's start date, "5" enable and
 * "6" disable from today.
 */
public class WorkRoleServiceHelper {

    private static final String EVENT_ENTITY = "hbos_workroleschgevent";

    public static WorkRolesPageInfoModel getDefaultModel() {
        return new WorkRolesPageInfoModel();
    }

    public static List<Long> getRoleIdsByPositionIds(List<Long> positionIds) {
        // Returns only the role ids, in query order; an empty result gives an empty list.
        DynamicObject[] roles = roleHelper().query("id", new QFilter[]{new QFilter("position", "in", positionIds)});
        return Arrays.stream(roles).map(role -> role.getLong("id")).collect(Collectors.toList());
    }

    /** Removes the roles and every history version of them. */
    public static void deleteWorkRoles(List<Long> roleIds) {
        // The history is deleted by business object id first, and the role rows after it.
        facade(getDefaultModel()).batchPhysicalDeletionDataHis(roleIds);
        roleHelper().deleteByFilter(new QFilter[]{new QFilter("id", "in", roleIds)});
    }

    /** Today at 00:00. */
    public static Date getNowOneDate() {
        return HRDateTimeUtils.getTrancateDateFromDate(new Date());
    }

    public static void saveWorkRolesHisComm(String operateType, WorkRolesPageInfoModel model, DynamicObject[] roles) {
        // An empty batch writes nothing and creates no events.
        if (roles.length == 0) {
            return;
        }
        Date today = getNowOneDate();
        List<HistoryObjectInfoMdoel> versions = new ArrayList<>(roles.length);
        for (DynamicObject role : roles) {
            // Enable and disable set the enable code and move the start date to today, so the new
            // version starts today. Other types keep the start date and fill in today only when it
            // is missing.
            if ("5".equals(operateType) || "6".equals(operateType)) {
                role.set("enable", "5".equals(operateType) ? "1" : "0");
                role.set("startdate", today);
            } else if (role.getDate("startdate") == null) {
                role.set("startdate", today);
            }
            // Each role gets its own change event, which carries the operate type so the history
            // records what kind of change made the version.
            DynamicObject event = AdminOrgEventService.generateEventDynamicObject(EVENT_ENTITY,
                    model.getWorkRolesPageNumber(), role.getLong("id"), 0L, "1", null);
            event.set("operatetype", operateType);
            versions.add(new HistoryObjectInfoMdoel(event, role, "startdate"));
        }
        // Passing "1" as reviseType means a modify (operate type "1") always revises the current
        // version.
        saveVersions(facade(model), model.getHisEntityTypeId(), operateType, "1", versions, today);
    }

    /**
     * Writes versions to the history entity: new business objects (operate type "2") get their first
     * version; otherwise a version revises the current one when the operate type is reviseType or the
     * current version starts on the same day. Any other version is current, or pending when its date
     * is after today.
     */
    public static void saveVersions(SingleEntityHistoryFacade facade, String hisEntity, String operateType,
            String reviseType, List<HistoryObjectInfoMdoel> versions, Date today) {
        HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(hisEntity);
        List<HistoryObjectInfoMdoel> current = new ArrayList<>();
        List<HistoryObjectInfoMdoel> pending = new ArrayList<>();
        List<HistoryObjectInfoMdoel> revised = new ArrayList<>();
        for (HistoryObjectInfoMdoel version : versions) {
            DynamicObject bo = version.getModifiedDynObj();
            // The effective date is truncated to the day, so time of day plays no part when
            // comparing with today or with bsed.
            Date date = HRDateTimeUtils.getTrancateDateFromDate(bo.getDate(version.getPrepareEffectDateFieldName()));
            // This matches the role's current version (datastatus "1") when it starts on the same
            // day as the new version.
            QFilter sameDay = new QFilter("bo", "=", bo.getLong("id")).and("datastatus", "=", "1").and("bsed", "=", date);
            // For operate type "2" the stored-version lookup is skipped by short-circuit. For
            // example, a type "3" role starting tomorrow with no current version from that day
            // goes to pending.
            if (reviseType.equals(operateType) || (!"2".equals(operateType) && hisHelper.isExists(sameDay))) {
                revised.add(version);
            } else if (HRDateTimeUtils.dayAfter(date, today)) {
                pending.add(version);
            } else {
                current.add(version);
            }
        }
        // New business objects use the Bo variants, which create the object along with its first
        // version.
        if ("2".equals(operateType)) {
            facade.batchSaveAndEffectBoDataHis(current);
            facade.batchAddNewBoDataHis(pending);
        } else {
            // The groups are written in this order: revisions of current versions first, then new
            // current versions, then future ones.
            facade.batchModifyAndEffectBoDataHis(revised);
            facade.batchSaveAndEffectDataHis(current);
            facade.batchAddNewDataHis(pending);
        }
    }

    public static DynamicObject[] getRolesById(List<Long> roleIds, String workRolesEntity) {
        return new HRBaseServiceHelper(workRolesEntity).loadDynamicObjectArray(new QFilter[]{new QFilter("id", "in", roleIds)});
    }

    public static void saveWorkRolesHis(String operateType, DynamicObject[] roles) {
        saveWorkRolesHisComm(operateType, getDefaultModel(), roles);
    }

    /** The org's enabled main-person-in-charge role other than the given one, or null. */
    public static DynamicObject getMainChargeRoleByRoleId(Long roleId, Long adminOrgId, String workRolesEntity) {
        // The given role is excluded so that a role being checked does not find itself.
        QFilter filter = new QFilter("adminorg", "=", adminOrgId).and("mainpeoincharge", "=", Boolean.TRUE)
                .and("enable", "=", "1").and("id", "!=", roleId);
        DynamicObject[] roles = new HRBaseServiceHelper(workRolesEntity).loadDynamicObjectArray(filter.toArray());
        // When several roles match, only the first loaded is returned.
        return roles.length == 0 ? null : roles[0];
    }

    public static DynamicObject getRoleByRoleId(Long roleId) {
        return roleHelper().queryOne(roleId);
    }

    public static DynamicObject[] getAllRoleByOrgIds(List<Long> orgIds) {
        return roleHelper().query("id,name,adminorg", new QFilter[]{new QFilter("adminorg", "in", orgIds)});
    }

    public static DynamicObject[] getRoleByRoleIds(List<Long> roleIds) {
        return roleHelper().query("id,mainpeoincharge,enable", new QFilter[]{new QFilter("id", "in", roleIds)});
    }

    private static HRBaseServiceHelper roleHelper() {
        // A fresh default model is built on each call to supply the role entity number.
        return new HRBaseServiceHelper(getDefaultModel().getWorkRolesPageNumber());
    }

    private static SingleEntityHistoryFacade facade(WorkRolesPageInfoModel model) {
        return new SingleEntityHistoryFacade(new HistoryEntityModel(model.getWorkRolesPageNumber(), model.getHisEntityTypeId(), null), "id");
    }
}
