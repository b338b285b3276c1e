package kd.hrmp.hbos.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hrmp.hbos.common.model.WorkRolesPageInfoModel;

public class WorkRoleServiceHelper {

    public static WorkRolesPageInfoModel getDefaultModel() {
        throw new UnsupportedOperationException("admin orgs");
    }

    public static List<Long> getRoleIdsByPositionIds(List<Long> positionIds) {
        throw new UnsupportedOperationException("positions and work roles");
    }

    public static void deleteWorkRoles(List<Long> roleIds) {
        throw new UnsupportedOperationException("positions and work roles");
    }

    public static Date getNowOneDate() {
        throw new UnsupportedOperationException("positions and work roles");
    }

    public static void saveWorkRolesHisComm(String operateType, WorkRolesPageInfoModel model, DynamicObject[] roles) {
        throw new UnsupportedOperationException("positions and work roles");
    }

    public static DynamicObject[] getRolesById(List<Long> roleIds, String workRolesEntity) {
        throw new UnsupportedOperationException("positions and work roles");
    }

    /**
     * Work roles stored with a history version, effective from their start date: operate type "2"
     * new roles, "1" the current version revised, any other code a new version.
     */
    public static void saveWorkRolesHis(String operateType, DynamicObject[] roles) {
        WorkRolesPageInfoModel model = new WorkRolesPageInfoModel();
        String userId = RequestContext.get().getUserId();
        Date now = new Date(System.currentTimeMillis() / 1000L * 1000L);
        List<HistoryObjectInfoMdoel> list = new ArrayList<>(roles.length);
        for (DynamicObject role : roles) {
            if (role.getLong("id") == 0L) {
                role.set("id", ORM.create().genLongId(model.getWorkRolesPageNumber()));
            }
            DynamicObject event = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_workroleschgevent"));
            event.set("id", ORM.create().genLongId("hbos_workroleschgevent"));
            event.set("sourceapp", ((MainEntityType) role.getDataEntityType()).getAppId());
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
            list.add(new HistoryObjectInfoMdoel(event, role, "startdate"));
        }
        SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(
                new HistoryEntityModel(model.getWorkRolesPageNumber(), model.getHisEntityTypeId(), null), "id");
        if ("2".equals(operateType)) {
            facade.batchSaveAndEffectBoDataHis(list);
        } else if ("1".equals(operateType)) {
            facade.batchModifyAndEffectBoDataHis(list);
        } else {
            facade.batchSaveAndEffectDataHis(list);
        }
    }

    public static DynamicObject getMainChargeRoleByRoleId(Long roleId, Long adminOrgId, String workRolesEntity) {
        throw new UnsupportedOperationException("positions and work roles");
    }

    public static DynamicObject getRoleByRoleId(Long roleId) {
        throw new UnsupportedOperationException("positions and work roles");
    }

    public static DynamicObject[] getAllRoleByOrgIds(List<Long> orgIds) {
        throw new UnsupportedOperationException("positions and work roles");
    }

    public static DynamicObject[] getRoleByRoleIds(List<Long> roleIds) {
        throw new UnsupportedOperationException("positions and work roles");
    }
}
