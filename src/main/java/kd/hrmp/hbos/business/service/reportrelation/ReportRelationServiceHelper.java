/*
 * Writes report relations and their history versions. Each public write first stamps its own user
 * fields. writeHis then builds one change event per relation and hands the batch to the
 * SingleEntityHistoryFacade method the caller passes in: save and effect, modify and effect, or
 * add a pending version. The history entity number is the key input, since hisFacade and
 * relationEntity both derive the history model from it through TeamCoopRelHisService.
 * effectReportRel later promotes the pending versions left by changeReportRelHis, and
 * saveRelaitionRed copies relation values into a separate red-record entity.
 */
package kd.hrmp.hbos.business.service.reportrelation;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.his.AdminOrgEventService;
import kd.hrmp.hbos.business.service.teamcooprel.TeamCoopRelHisService;

/**
 * 汇报关系：历史版本（保存、修改、启用、停用、变更、修订、生效、删除）及红字汇报关系
 */
public class ReportRelationServiceHelper {

    /**
     * Used only by queryReportRelsById; the other methods derive the relation entity from the
     * history entity instead.
     */
    private static final String REPORT_RELATION = "hbos_reportingrelation";

    /**
     * Default effective-date field of the versions; only disabling uses disabledate instead.
     */
    private static final String ENABLE_DATE = "enabledate";

    public static DynamicObject[] queryReportRelsById(List<Long> ids) {
        return new HRBaseServiceHelper(REPORT_RELATION).query("id", new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * New relations: each gets a first version effective from its enable date.
     */
    public static void saveReportRelHis(List<DynamicObject> relations, String operateType, String eventEntity,
            String hisEntity, String handleClassName, String sourceApp) {
        // Creator fields are set only here, so later writes keep the values from the first save;
        // every relation in the batch gets the same timestamp.
        String userId = RequestContext.get().getUserId();
        Date now = new Date();
        for (DynamicObject relation : relations) {
            relation.set("creator", userId);
            relation.set("createtime", now);
        }
        writeHis(relations.toArray(new DynamicObject[0]), operateType, eventEntity, hisEntity, sourceApp, ENABLE_DATE,
                SingleEntityHistoryFacade::batchSaveAndEffectBoDataHis);
    }

    /** Modified relations: the current version is revised. */
    public static void updateReportRelHis(List<DynamicObject> relations, String operateType, String eventEntity,
            String hisEntity, String handleClassName, String sourceApp) {
        writeHis(relations.toArray(new DynamicObject[0]), operateType, eventEntity, hisEntity, sourceApp, ENABLE_DATE,
                SingleEntityHistoryFacade::batchModifyAndEffectBoDataHis);
    }

    /** Enabled from their enable date: the current version is revised to enabled. */
    public static void enableReportRelHis(DynamicObject[] relations, String operateType, String eventEntity,
            String hisEntity, String handleClassName, String sourceApp) {
        for (DynamicObject relation : relations) {
            relation.set("enable", "1");
            // The enable date is left as it is, so the revised version keeps the relation's own
            // enable date.
            relation.set("enabler", RequestContext.get().getUserId());
        }
        writeHis(relations, operateType, eventEntity, hisEntity, sourceApp, ENABLE_DATE,
                SingleEntityHistoryFacade::batchModifyAndEffectBoDataHis);
    }

    /** Disabled from their disable date (today when none is given): a new current version. */
    public static void disableReportRelHis(DynamicObject[] relations, String operateType, String eventEntity,
            String hisEntity, String handleClassName, String sourceApp) {
        for (DynamicObject relation : relations) {
            relation.set("enable", "0");
            relation.set("disabler", RequestContext.get().getUserId());
            // A missing disable date becomes today truncated to the day, which is also the day the
            // new version starts.
            if (relation.getDate("disabledate") == null) {
                relation.set("disabledate", HRDateTimeUtils.getTrancateDateFromDate(new Date()));
            }
        }
        writeHis(relations, operateType, eventEntity, hisEntity, sourceApp, "disabledate",
                SingleEntityHistoryFacade::batchSaveAndEffectDataHis);
    }

    /**
     * A change from its enable date: a new current version, or a pending one when the date is after
     * today (made current by effectReportRel).
     */
    public static void changeReportRelHis(DynamicObject[] relations, String operateType, String eventEntity,
            String hisEntity, String handleClassName, String sourceApp) {
        // Truncated so the comparison is by day: a relation enabled today counts as current, not
        // pending.
        Date today = HRDateTimeUtils.getTrancateDateFromDate(new Date());
        // The two filters are exact complements, so each relation lands in exactly one of the two
        // writes; an enable date of tomorrow, for example, goes to future.
        DynamicObject[] future = Arrays.stream(relations)
                .filter(rel -> HRDateTimeUtils.dayAfter(rel.getDate(ENABLE_DATE), today)).toArray(DynamicObject[]::new);
        DynamicObject[] current = Arrays.stream(relations)
                .filter(rel -> !HRDateTimeUtils.dayAfter(rel.getDate(ENABLE_DATE), today)).toArray(DynamicObject[]::new);
        // Either array may be empty; writeHis then returns early, so no empty batch reaches the
        // facade.
        writeHis(current, operateType, eventEntity, hisEntity, sourceApp, ENABLE_DATE,
                SingleEntityHistoryFacade::batchSaveAndEffectDataHis);
        writeHis(future, operateType, eventEntity, hisEntity, sourceApp, ENABLE_DATE,
                SingleEntityHistoryFacade::batchAddNewDataHis);
    }

    /** A revision corrects the current version in place. */
    public static void saveReviseReportRel(DynamicObject[] relations, String operateType, String eventEntity,
            String hisEntity, String handleClassName, String sourceApp) {
        writeHis(relations, operateType, eventEntity, hisEntity, sourceApp, ENABLE_DATE,
                SingleEntityHistoryFacade::batchModifyAndEffectBoDataHis);
    }

    /**
     * Pending versions due today or earlier become current: the current version of the relation
     * closes the day before, and the relation row takes the version's values.
     */
    public static void effectReportRel(String hisEntity, String handleClassName) {
        HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(hisEntity);
        HRBaseServiceHelper relHelper = new HRBaseServiceHelper(relationEntity(hisEntity));
        List<String> fields = HistoryEntityUtils.getFieldsNameList(relationEntity(hisEntity));
        // Both filters must match: status "0" marks a pending version, and versions due today are
        // included because bsed is compared with today truncated.
        DynamicObject[] dueVersions = hisHelper.query("", new QFilter[]{new QFilter("datastatus", "=", "0"),
                new QFilter("bsed", "<=", HRDateTimeUtils.getTrancateDateFromDate(new Date()))});
        for (DynamicObject version : dueVersions) {
            // The current version ends the day before the pending one starts; Calendar rolls
            // across month ends, so a start on the first closes the old version on the last day of
            // the previous month.
            Calendar dayBefore = Calendar.getInstance();
            dayBefore.setTime(version.getDate("bsed"));
            dayBefore.add(Calendar.DAY_OF_MONTH, -1);
            // Queried anew for each due version, after earlier iterations were saved, so when one
            // relation has two due versions the one processed last ends up current.
            DynamicObject[] currentVersions = hisHelper.query("", new QFilter[]{
                    new QFilter("bo", "=", version.getLong("bo")), new QFilter("datastatus", "=", "1")});
            for (DynamicObject currentVersion : currentVersions) {
                currentVersion.set("datastatus", "2");
                currentVersion.set("bsled", dayBefore.getTime());
            }
            // Old versions are closed (status "2") before the pending one is marked current,
            // leaving one current version per relation.
            hisHelper.update(currentVersions);
            version.set("datastatus", "1");
            hisHelper.updateOne(version);
            // A relation row that no longer exists is skipped; only its history changes.
            DynamicObject relation = relHelper.queryOne(version.getLong("bo"));
            if (relation != null) {
                // Copies by name every field of the relation entity from the version.
                fields.forEach(field -> relation.set(field, version.get(field)));
                relHelper.updateOne(relation);
            }
        }
    }

    /** Every version of the relations is removed, and the relations with them. */
    public static void deleteReportRelHis(DynamicObject[] relations, String hisEntity, String handleClassName) {
        List<Long> ids = Arrays.stream(relations).map(rel -> rel.getLong("id")).collect(Collectors.toList());
        // History is removed before the relation rows themselves.
        hisFacade(hisEntity).batchPhysicalDeletionDataHis(ids);
        new HRBaseServiceHelper(relationEntity(hisEntity)).deleteByFilter(new QFilter[]{new QFilter("id", "in", ids)});
    }

    /**
     * One red record per relation in the red entity of the relation's app, holding the relation,
     * the operate type and the relation's values as the operation leaves them.
     */
    public static void saveRelaitionRed(String operateType, DynamicObject[] relations, String relationEntity) {
        // Takes the prefix up to the first underscore and adds a fixed suffix, so
        // "hbos_reportingrelation" gives "hbos_reportrelred". A relation entity without an
        // underscore makes substring throw.
        String redEntity = relationEntity.substring(0, relationEntity.indexOf('_')) + "_reportrelred";
        HRBaseServiceHelper redHelper = new HRBaseServiceHelper(redEntity);
        MainEntityType relationType = MetadataServiceHelper.getDataEntityType(relationEntity);
        List<DynamicObject> reds = new ArrayList<>(relations.length);
        for (DynamicObject relation : relations) {
            DynamicObject red = redHelper.generateEmptyDynamicObject();
            for (String field : HistoryEntityUtils.getFieldsNameList(redEntity)) {
                // Only fields the red entity shares with the relation entity are copied.
                if (relationType.getAllFields().containsKey(field)) {
                    red.set(field, relation.get(field));
                }
            }
            // Set after the copy so the red record gets its own id, not the relation's; the
            // relation's id goes into reportrel.
            red.set("id", ORM.create().genLongId(redEntity));
            red.set("reportrel", relation.getLong("id"));
            red.set("operatetype", operateType);
            red.set("createtime", new Date());
            reds.add(red);
        }
        redHelper.save(reds.toArray(new DynamicObject[0]));
    }

    /**
     * Stamps the modifier, builds each relation's change event and hands the versions to the given
     * history write, whose effective date is read from dateField.
     */
    private static void writeHis(DynamicObject[] relations, String operateType, String eventEntity, String hisEntity,
            String sourceApp, String dateField, BiConsumer<SingleEntityHistoryFacade, List<HistoryObjectInfoMdoel>> write) {
        // changeReportRelHis relies on this when all its relations fall on one side of today.
        if (relations.length == 0) {
            return;
        }
        String userId = RequestContext.get().getUserId();
        Date now = new Date();
        List<HistoryObjectInfoMdoel> models = new ArrayList<>(relations.length);
        for (DynamicObject relation : relations) {
            relation.set("modifier", userId);
            relation.set("modifytime", now);
            // The event refers to the relation entity derived from hisEntity and to the relation's
            // id.
            DynamicObject event = AdminOrgEventService.generateEventDynamicObject(eventEntity, relationEntity(hisEntity),
                    relation.getLong("id"), 0L, "1", null);
            event.set("sourceapp", sourceApp);
            event.set("operatetype", operateType);
            models.add(new HistoryObjectInfoMdoel(event, relation, dateField));
        }
        // The method reference is called with a new facade as its receiver and the models as its
        // argument.
        write.accept(hisFacade(hisEntity), models);
    }

    private static SingleEntityHistoryFacade hisFacade(String hisEntity) {
        return new SingleEntityHistoryFacade(TeamCoopRelHisService.genHisModel(hisEntity), "id");
    }

    /** The relation entity of a history entity: its number without "his". */
    private static String relationEntity(String hisEntity) {
        return TeamCoopRelHisService.genHisModel(hisEntity).getEntityNumber();
    }
}
