package kd.hrmp.hbos.business.service.his.facade;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Cooperation relations of project teams with their parents in the structure.
 */
public class ProjTeamCptRelFacade {

    /**
     * Disables ("disable") or enables (any other action) the cooperation relation of each
     * structure row's team (the relation's org, a row of the team entity) with its parent.
     */
    public static OperationResult dealProjectTeamRelation(DynamicObject[] structRows, String teamEntityNumber,
            String coopRelEntityNumber, String action) {
        // Any action but exactly "disable", null included, enables.
        String enable = "disable".equals(action) ? "0" : "1";
        HRBaseServiceHelper helper = new HRBaseServiceHelper(coopRelEntityNumber);
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject struct : structRows) {
            QFilter[] filters = {new QFilter("org.id", "=", struct.getLong("projteam.id")),
                new QFilter("cooporgteamid.id", "=", struct.getLong("parent.id")), new QFilter("enable", "!=", enable)};
            for (DynamicObject relation : helper.loadDynamicObjectArray(filters)) {
                relation.set("enable", enable);
                changed.add(relation);
            }
        }
        // One update for every changed relation of all rows.
        helper.update(changed.toArray(new DynamicObject[0]));
        // The result is always a new empty one and carries nothing of the update.
        return new OperationResult();
    }
}
