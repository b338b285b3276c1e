package kd.hrmp.hbos.business.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class PersonRoleRelServiceHelper {

    public static void syncUpdateRelationsToHisByRowId(Long relationId, int index) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static DynamicObjectCollection getRelationsByRowIds(Long[] relationIds) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static Map<Long, List<DynamicObject>> getPersonIdsByRoleId(List<Long> roleIds) {
        throw new UnsupportedOperationException("positions and work roles");
    }
}
