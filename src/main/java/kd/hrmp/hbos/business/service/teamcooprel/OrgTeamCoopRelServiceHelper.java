package kd.hrmp.hbos.business.service.teamcooprel;

import kd.bos.dataentity.entity.DynamicObject;

public class OrgTeamCoopRelServiceHelper {

    public static OrgTeamCoopRelServiceHelper getInstance(String appId, String entityNumber) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public void enableOper(DynamicObject[] relations) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public void disableOper(DynamicObject[] relations) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }
}
