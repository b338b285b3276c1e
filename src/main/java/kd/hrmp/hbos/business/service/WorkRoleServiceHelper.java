package kd.hrmp.hbos.business.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbos.common.model.WorkRolesPageInfoModel;

public class WorkRoleServiceHelper {

    public static WorkRolesPageInfoModel getDefaultModel() {
        return new WorkRolesPageInfoModel();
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

    public static void saveWorkRolesHis(String operateType, DynamicObject[] roles) {
        throw new UnsupportedOperationException("positions and work roles");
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
