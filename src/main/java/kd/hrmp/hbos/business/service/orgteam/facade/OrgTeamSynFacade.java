package kd.hrmp.hbos.business.service.orgteam.facade;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgTeamSynFacade {

    public static void addNewOrgTeam(Long teamType, Long orgType, Map<Long, DynamicObject> teamsByEventId,
            String effectDateField) {
        throw new UnsupportedOperationException("admin orgs");
    }
}
