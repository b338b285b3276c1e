package kd.hrmp.hbos.business.service.dutywork.facade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class DutyWorkRolesSynFacade {

    public static void updateDutyWorkRoles(Long teamType, Long orgType, Map<Long, DynamicObject> rolesById,
            String dateField) {
        throw new UnsupportedOperationException("project roles and teams");
    }
}
