package kd.hrmp.hbos.business.service;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class PersonRoleRelServiceHelper {

    public static void syncUpdateRelationsToHisByRowId(Long relationId, int index) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static DynamicObjectCollection getRelationsByRowIds(Long[] relationIds) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    /** Role id to the role's relation rows in effect today (started, not yet ended). */
    public static Map<Long, List<DynamicObject>> getPersonIdsByRoleId(List<Long> roleIds) {
        Date today = HRDateTimeUtils.getTrancateDateFromDate(new Date());
        DynamicObject[] relations = new HRBaseServiceHelper("hbos_personrolerel")
                .query("id,person,role,startdate,enddate", new QFilter[]{new QFilter("role", "in", roleIds)});
        return Arrays.stream(relations)
                .filter(rel -> !HRDateTimeUtils.dayAfter(rel.getDate("startdate"), today)
                        && !HRDateTimeUtils.dayBefore(rel.getDate("enddate"), today))
                .collect(Collectors.groupingBy(rel -> rel.getLong("role.id")));
    }
}
