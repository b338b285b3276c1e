package kd.hrmp.hbos.business.service;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.his.AdminOrgEventService;

/**
 * 人员角色关系：关系行、历史同步及按角色查询生效中的人员
 */
public class PersonRoleRelServiceHelper {

    private static final String RELATION = "hbos_personrolerel";
    private static final String RELATION_HIS = "hbos_personrolerelhis";
    private static final String RELATION_EVENT = "hbos_personrolerelchgevent";

    /**
     * Writes the stored relation, with the index the form is saving, to its history: the current
     * version is revised, or the first version is created when the relation has none yet. Called
     * before the platform writes the row, so a relation not stored yet has nothing to sync.
     */
    public static void syncUpdateRelationsToHisByRowId(Long relationId, int index) {
        HRBaseServiceHelper relHelper = new HRBaseServiceHelper(RELATION);
        DynamicObject relation = relHelper.queryOne(relationId);
        if (relation == null) {
            return;
        }
        // The stored row takes the index the form is saving before its version is written.
        relation.set("index", index);
        // With history, the current version is revised ("3"); without it, the first version is
        // created ("2").
        boolean hasHis = new HRBaseServiceHelper(RELATION_HIS).isExists(new QFilter("bo", "=", relationId));
        DynamicObject event = AdminOrgEventService.generateEventDynamicObject(RELATION_EVENT, RELATION, relationId, 0L, "1", null);
        event.set("operatetype", hasHis ? "3" : "2");
        HistoryObjectInfoMdoel info = new HistoryObjectInfoMdoel(event, relation, "startdate");
        SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(
                new HistoryEntityModel(RELATION, RELATION_HIS, null), "id");
        if (hasHis) {
            facade.batchModifyAndEffectBoDataHis(Collections.singletonList(info));
        } else {
            facade.batchSaveAndEffectBoDataHis(Collections.singletonList(info));
        }
    }

    public static DynamicObjectCollection getRelationsByRowIds(Long[] relationIds) {
        return new HRBaseServiceHelper(RELATION).queryOriginalCollection(
                "id,source,role.createtype,role.position.name", new QFilter[]{new QFilter("id", "in", relationIds)});
    }

    /** Role id to the role's relation rows in effect today (started, not yet ended). */
    public static Map<Long, List<DynamicObject>> getPersonIdsByRoleId(List<Long> roleIds) {
        // Truncated to the day, so the time of day does not affect the comparison.
        Date today = HRDateTimeUtils.getTrancateDateFromDate(new Date());
        DynamicObject[] relations = new HRBaseServiceHelper(RELATION)
                .query("id,person,role,startdate,enddate", new QFilter[]{new QFilter("role", "in", roleIds)});
        // Relations starting or ending today count as in effect; a role with none in effect is
        // absent from the map.
        return Arrays.stream(relations)
                .filter(rel -> !HRDateTimeUtils.dayAfter(rel.getDate("startdate"), today)
                        && !HRDateTimeUtils.dayBefore(rel.getDate("enddate"), today))
                .collect(Collectors.groupingBy(rel -> rel.getLong("role.id")));
    }
}
