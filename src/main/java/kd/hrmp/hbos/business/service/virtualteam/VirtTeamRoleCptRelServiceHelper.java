package kd.hrmp.hbos.business.service.virtualteam;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class VirtTeamRoleCptRelServiceHelper {

    public static void enableRelations(List<Long> ids, String entityNumber) {
        throw new UnsupportedOperationException("virtual teams");
    }

    public static void disableRelations(List<Long> ids, String entityNumber) {
        throw new UnsupportedOperationException("virtual teams");
    }

    public static void saveRelations(DynamicObject[] relations) {
        throw new UnsupportedOperationException("virtual teams");
    }

    public static void updateRelations(DynamicObject[] relations) {
        throw new UnsupportedOperationException("virtual teams");
    }

    public static String getEnableNameByCode(String code) {
        throw new UnsupportedOperationException("virtual teams");
    }
}
