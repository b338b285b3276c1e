package kd.hrmp.hbos.business.service.teamcooprel;

import kd.bos.dataentity.entity.DynamicObject;

public class TeamCoopRelReportServiceHelper {

    public static DynamicObject genDycObject(String entityNumber, Object pkOrObject) {
        throw new UnsupportedOperationException("admin orgs");
    }

    public static void changeReportTeamCoopRel(String relationEntity, String orgEntity, DynamicObject[] relations) {
        throw new UnsupportedOperationException("admin orgs");
    }

    public static void disableReportTeamCoopRel(String relationEntity, String orgEntity, DynamicObject[] relations) {
        throw new UnsupportedOperationException("admin orgs");
    }
}
