package kd.hrmp.hbos.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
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
        DynamicObject[] roles = roleHelper().query("id", new QFilter[]{new QFilter("position", "in", positionIds)});
        return Arrays.stream(roles).map(role -> role.getLong("id")).collect(Collectors.toList());
    }

    /** Removes the roles and every history version of them. */
    public static void deleteWorkRoles(List<Long> roleIds) {
        WorkRolesPageInfoModel model = getDefaultModel();
        facade(model).batchPhysicalDeletionDataHis(roleIds);
        roleHelper().deleteByFilter(new QFilter[]{new QFilter("id", "in", roleIds)});
    }

    /** Today at 00:00. */
    public static Date getNowOneDate() {
        return HRDateTimeUtils.getTrancateDateFromDate(new Date());
    }

    public static void saveWorkRolesHisComm(String operateType, WorkRolesPageInfoModel model, DynamicObject[] roles) {
        if (roles == null || roles.length == 0) {
            return;
        }
        Date today = getNowOneDate();
        SingleEntityHistoryFacade facade = facade(model);
        List<HistoryObjectInfoMdoel> current = new ArrayList<>();
        List<HistoryObjectInfoMdoel> pending = new ArrayList<>();
        List<HistoryObjectInfoMdoel> revised = new ArrayList<>();
        for (DynamicObject role : roles) {
            if ("5".equals(operateType) || "6".equals(operateType)) {
                role.set("enable", "5".equals(operateType) ? "1" : "0");
                role.set("startdate", today);
            } else if (role.getDate("startdate") == null) {
                role.set("startdate", today);
            }
            Date date = HRDateTimeUtils.getTrancateDateFromDate(role.getDate("startdate"));
            HistoryObjectInfoMdoel info = new HistoryObjectInfoMdoel(event(model, role, operateType), role, "startdate");
            if ("1".equals(operateType) || (!"2".equals(operateType) && hasCurrentOn(model, role.getLong("id"), date))) {
                revised.add(info);
            } else if (HRDateTimeUtils.dayAfter(date, today)) {
                pending.add(info);
            } else {
                current.add(info);
            }
        }
        if ("2".equals(operateType)) {
            facade.batchSaveAndEffectBoDataHis(current);
            facade.batchAddNewBoDataHis(pending);
        } else {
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
        QFilter filter = new QFilter("adminorg", "=", adminOrgId).and("mainpeoincharge", "=", Boolean.TRUE)
                .and("enable", "=", "1").and("id", "!=", roleId);
        DynamicObject[] roles = new HRBaseServiceHelper(workRolesEntity).loadDynamicObjectArray(filter.toArray());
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
        return new HRBaseServiceHelper(getDefaultModel().getWorkRolesPageNumber());
    }

    private static SingleEntityHistoryFacade facade(WorkRolesPageInfoModel model) {
        return new SingleEntityHistoryFacade(new HistoryEntityModel(model.getWorkRolesPageNumber(), model.getHisEntityTypeId(), null), "id");
    }

    /** Whether the role's current version starts on the given day (a change on that day revises it). */
    private static boolean hasCurrentOn(WorkRolesPageInfoModel model, long roleId, Date date) {
        QFilter filter = new QFilter("bo", "=", roleId).and("datastatus", "=", "1").and("bsed", "=", date);
        return new HRBaseServiceHelper(model.getHisEntityTypeId()).isExists(filter);
    }

    private static DynamicObject event(WorkRolesPageInfoModel model, DynamicObject role, String operateType) {
        DynamicObject event = new HRBaseServiceHelper(EVENT_ENTITY).generateEmptyDynamicObject();
        String userId = RequestContext.get().getUserId();
        Date now = new Date();
        event.set("id", ORM.create().genLongId(EVENT_ENTITY));
        event.set("sourceapp", role.getDataEntityType().getAppId());
        event.set("sourceentity", model.getWorkRolesPageNumber());
        event.set("sourcebo", role.getLong("id"));
        event.set("operatetype", operateType);
        event.set("operateuser", userId);
        event.set("operatedate", now);
        event.set("eventcls", "1");
        event.set("status", "1");
        event.set("creator", userId);
        event.set("modifier", userId);
        event.set("createtime", now);
        event.set("modifytime", now);
        return event;
    }
}
