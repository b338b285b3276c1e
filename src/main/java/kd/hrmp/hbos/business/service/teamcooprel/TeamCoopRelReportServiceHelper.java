package kd.hrmp.hbos.business.service.teamcooprel;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.his.AdminOrgEventService;

/**
 * The reporting relation of each org to the org team above it, kept as a team cooperation
 * relation with history (relation entity + "his").
 */
public class TeamCoopRelReportServiceHelper {

    // hbss_coopreltype id of the reporting relation.
    private static final Long COOPRELTYPE_REPORT = 1010L;

    /**
     * Fixed event entity for every relation written here. It does not follow
     * AdminOrgPageInfoModel's event page setting.
     */
    private static final String EVENT_ENTITY = "hbos_orgbillchgevent";

    /** A row of the entity holding only the given id, or the id of the given row; null for none. */
    public static DynamicObject genDycObject(String entityNumber, Object pkOrObject) {
        // A row given as a DynamicObject contributes its primary key. A row without one yields
        // null, the same as a null id.
        Object pk = pkOrObject instanceof DynamicObject ? ((DynamicObject) pkOrObject).getPkValue() : pkOrObject;
        if (pk == null) {
            return null;
        }
        DynamicObject row = new HRBaseServiceHelper(entityNumber).generateEmptyDynamicObject();
        row.set("id", pk);
        return row;
    }

    /** Creates or updates each org's reporting relation to its given parent team, as given (enabled). */
    public static void changeReportTeamCoopRel(String relationEntity, String orgEntity, DynamicObject[] relations) {
        writeRelations(relationEntity, orgEntity, relations, true);
    }

    /** Disables each org's stored enabled reporting relation. */
    public static void disableReportTeamCoopRel(String relationEntity, String orgEntity, DynamicObject[] relations) {
        writeRelations(relationEntity, orgEntity, relations, false);
    }

    /**
     * change=true creates a missing relation or retargets an existing one. change=false touches
     * only stored enabled rows. Rows are grouped into new and existing and saved in two batches at
     * the end.
     */
    private static void writeRelations(String relationEntity, String orgEntity, DynamicObject[] relations, boolean change) {
        HRBaseServiceHelper helper = new HRBaseServiceHelper(relationEntity);
        List<HistoryObjectInfoMdoel> newModels = new ArrayList<>();
        List<HistoryObjectInfoMdoel> changedModels = new ArrayList<>();
        // Truncated to the day, so every row written in one call gets the same start date.
        Date today = HRDateTimeUtils.getTrancateDateFromDate(new Date());
        for (DynamicObject relation : relations) {
            long orgId = relation.getLong("org.id");
            // Each org is assumed to hold at most one reporting relation, since queryOne takes a
            // single row.
            QFilter filter = new QFilter("org", "=", orgId).and("coopreltypeid", "=", COOPRELTYPE_REPORT);
            if (!change) {
                // When disabling, a relation that is already disabled counts as absent and is
                // skipped.
                filter.and("enable", "=", "1");
            }
            DynamicObject stored = helper.queryOne("", filter);
            // The root org reports to no team.
            if (orgId == 0L || (change ? relation.get("cooporgteamid") == null : stored == null)) {
                continue;
            }
            // Only a change can reach this point without a stored row. It then builds a new row
            // with a fresh id of the relation entity.
            DynamicObject row = stored;
            if (row == null) {
                row = helper.generateEmptyDynamicObject();
                row.set("id", ORM.create().genLongId(relationEntity));
                row.set("org", genDycObject(orgEntity, orgId));
                row.set("coopreltypeid", COOPRELTYPE_REPORT);
            }
            if (change) {
                row.set("cooporgteamid", relation.get("cooporgteamid"));
            }
            // In both modes the state is copied from the given relation, not forced to a fixed
            // value.
            row.set("enable", relation.getString("enable"));
            row.set("startdate", today);
            DynamicObject event = AdminOrgEventService.generateEventDynamicObject(EVENT_ENTITY, relationEntity,
                    row.getLong("id"), 0L, "1", null);
            // "2" marks a newly created relation and "3" a change to a stored one. The same
            // stored==null test also picks the batch below.
            event.set("operatetype", stored == null ? "2" : "3");
            (stored == null ? newModels : changedModels).add(new HistoryObjectInfoMdoel(event, row, "startdate"));
        }
        // The history entity is always the relation entity plus "his", for example
        // hbos_teamcooprel to hbos_teamcooprelhis.
        SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(
                new HistoryEntityModel(relationEntity, relationEntity + "his", null), "id");
        // New rows are saved through the business-object history call before existing rows go
        // through the data history call. Empty batches make no call.
        if (!newModels.isEmpty()) {
            facade.batchSaveAndEffectBoDataHis(newModels);
        }
        if (!changedModels.isEmpty()) {
            facade.batchSaveAndEffectDataHis(changedModels);
        }
    }
}
