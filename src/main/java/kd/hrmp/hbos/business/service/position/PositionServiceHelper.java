package kd.hrmp.hbos.business.service.position;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.business.service.his.AdminOrgEventService;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

/**
 * Positions and their history versions (effective date field "effdt"). Operate types: "2" save
 * new positions, "3" update the current version, "5" change from the effective date, "6" enable
 * and "7" disable from today. Each write leaves a change event and a change record.
 */
public class PositionServiceHelper {

    private static final String EVENT_ENTITY = "hbos_positionchgevent";
    private static final String CHANGE_RECORD_ENTITY = "hbos_positionchangered";

    /**
     * Save and update differ only in the operate type passed down to saveHis.
     */
    public static void savePositionHis(List<DynamicObject> positions, String operateType, PositionPageInfoModel model) {
        saveHis(positions.toArray(new DynamicObject[0]), operateType, model);
    }

    public static void updatePositionHis(List<DynamicObject> positions, String operateType, PositionPageInfoModel model) {
        saveHis(positions.toArray(new DynamicObject[0]), operateType, model);
    }

    public static void enablePositionHis(DynamicObject[] positions, String operateType, PositionPageInfoModel model) {
        // State and effdt are set before saveHis, so the new version starts today whatever effdt
        // was stored.
        setEnableFromToday(positions, "1");
        saveHis(positions, operateType, model);
    }

    public static void disablePositionHis(DynamicObject[] positions, String operateType, PositionPageInfoModel model) {
        setEnableFromToday(positions, "0");
        saveHis(positions, operateType, model);
    }

    public static void changePositionHis(DynamicObject[] positions, String operateType, PositionPageInfoModel model) {
        saveHis(positions, operateType, model);
    }

    /** Removes every history version and the position rows themselves. */
    public static void deletePositionHis(List<Long> positionIds, PositionPageInfoModel model) {
        // History versions go before the position rows; both are selected by id only.
        facade(model).batchPhysicalDeletionDataHis(positionIds);
        new HRBaseServiceHelper(model.getBillEntityNumber()).deleteByFilter(new QFilter[]{new QFilter("id", "in", positionIds)});
    }

    public static DynamicObject[] queryPositionsById(List<Long> positionIds) {
        return positionHelper().query("id", new QFilter[]{new QFilter("id", "in", positionIds)});
    }

    /** The history version of the position that starts on the day of the effective date, or null. */
    public static DynamicObject queryPositionHisByEffectTime(Date effectDate, Object positionId,
            PositionPageInfoModel model) throws ParseException {
        // A new SimpleDateFormat per call, since the class is not thread-safe.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
        // Formatting and re-parsing drops the time, so 14:35 on a day becomes 00:00 of that day
        // and can equal bsed.
        Date day = format.parse(format.format(effectDate));
        QFilter filter = new QFilter("bo", "=", positionId).and("bsed", "=", day);
        return new HRBaseServiceHelper(model.getHisEntityNumber()).queryOne("bo,bsed,datastatus", filter);
    }

    /** Adds every stored descendant of the positions to the set, one object per id, and returns it. */
    public static Set<DynamicObject> getSubPositionsById(Set<DynamicObject> positions, List<Long> parentIds, int level) {
        // Stops once level passes 15, so from level 0 at most 16 rounds of children are fetched.
        if (parentIds.isEmpty() || level > 15) {
            return positions;
        }
        // Membership is checked by id, not object identity, so a row fetched again is skipped.
        Set<Long> known = positions.stream().map(position -> position.getLong("id")).collect(Collectors.toSet());
        List<Long> subIds = new ArrayList<>();
        // Children carry only id, name and parent.
        for (DynamicObject sub : positionHelper().query("id,name,parent", new QFilter[]{new QFilter("parent", "in", parentIds)})) {
            // add is false for a known id, so a cycle in parent links gives an empty next round
            // and ends the recursion.
            if (known.add(sub.getLong("id"))) {
                positions.add(sub);
                subIds.add(sub.getLong("id"));
            }
        }
        return getSubPositionsById(positions, subIds, level + 1);
    }

    /** Parent id to child ids among the positions; every position has an entry, possibly empty. */
    public static Map<Long, Set<Long>> getSup2Subs(Collection<DynamicObject> positions) {
        Map<Long, Set<Long>> sup2Subs = new HashMap<>();
        // Every position gets an entry first, so a leaf maps to an empty set rather than being
        // absent.
        positions.forEach(position -> sup2Subs.computeIfAbsent(position.getLong("id"), id -> new HashSet<>()));
        for (DynamicObject position : positions) {
            // 0 means no parent. A parent outside the given positions still gets an entry.
            long parentId = position.getLong("parent.id");
            if (parentId != 0L) {
                sup2Subs.computeIfAbsent(parentId, id -> new HashSet<>()).add(position.getLong("id"));
            }
        }
        return sup2Subs;
    }

    private static void setEnableFromToday(DynamicObject[] positions, String enable) {
        for (DynamicObject position : positions) {
            position.set("enable", enable);
            // effdt is overwritten even when already set, so enable and disable always take effect
            // today.
            position.set("effdt", WorkRoleServiceHelper.getNowOneDate());
        }
    }

    /**
     * New positions ("2") start their first version, updates ("3") revise the current one; other
     * writes revise a current version starting on the same day, add a pending one for a future
     * date, or else a new current version. The version starts on "effdt" (today when empty).
     */
    private static void saveHis(DynamicObject[] positions, String operateType, PositionPageInfoModel model) {
        // Read once, so every position in the batch shares the same today.
        Date today = WorkRoleServiceHelper.getNowOneDate();
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper(CHANGE_RECORD_ENTITY);
        List<HistoryObjectInfoMdoel> versions = new ArrayList<>(positions.length);
        for (DynamicObject position : positions) {
            // The default is written onto the position, so the version and the change record use
            // the same date.
            if (position.getDate("effdt") == null) {
                position.set("effdt", today);
            }
            DynamicObject event = AdminOrgEventService.generateEventDynamicObject(EVENT_ENTITY,
                    model.getBillEntityNumber(), position.getLong("id"), 0L, "1", null);
            event.set("operatetype", operateType);
            versions.add(new HistoryObjectInfoMdoel(event, position, "effdt"));
            DynamicObject record = recordHelper.generateEmptyDynamicObject();
            record.set("position", position.getLong("id"));
            record.set("operatetype", operateType);
            // The change record keeps the day only, without the time.
            record.set("effdt", HRDateTimeUtils.getTrancateDateFromDate(position.getDate("effdt")));
            // Records are saved inside the loop, before any version is written.
            recordHelper.saveOne(record);
        }
        // One call for the whole batch, after every record is saved.
        WorkRoleServiceHelper.saveVersions(facade(model), model.getHisEntityNumber(), operateType, "3", versions, today);
    }

    private static HRBaseServiceHelper positionHelper() {
        // Uses the default model's bill entity, not the caller's model.
        return new HRBaseServiceHelper(PositionModelService.getPositionPageInfo().getBillEntityNumber());
    }

    private static SingleEntityHistoryFacade facade(PositionPageInfoModel model) {
        // Built per call from the model's bill and history entity numbers, keyed on id.
        return new SingleEntityHistoryFacade(new HistoryEntityModel(model.getBillEntityNumber(), model.getHisEntityNumber(), null), "id");
    }
}
