package kd.hrmp.hbos.business.service.teamcooprel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hrmp.hbos.business.service.his.AdminOrgEventService;
import kd.hrmp.hbos.common.model.TeamCoopRelPageInfoModel;

/**
 * 团队协作关系历史：页面模型、历史模型与变动事件
 */
public class TeamCoopRelHisService {

    public static TeamCoopRelPageInfoModel getTeamCoopRelPageModel() {
        return new TeamCoopRelPageInfoModel();
    }

    /**
     * The history model of a relation form: the form is the history entity's number without "his".
     */
    public static HistoryEntityModel genHisModel(String hisEntityNumber) {
        // Cuts the last three characters without checking that they are "his", so
        // "hbos_teamcooprelhis" gives "hbos_teamcooprel". A number shorter than three characters
        // throws StringIndexOutOfBoundsException.
        String entityNumber = hisEntityNumber.substring(0, hisEntityNumber.length() - "his".length());
        return new HistoryEntityModel(entityNumber, hisEntityNumber, null);
    }

    /**
     * The change event of the relation, in the entity of the given empty event (which stays empty):
     * operate type "2" on save, "3" on a state change.
     */
    public static DynamicObject genEventObj(String entityNumber, String appId, DynamicObject relation,
            String operateKey, DynamicObject emptyEvent) {
        // Only the type name of emptyEvent is read, so the event is built in that entity and
        // emptyEvent itself is left as it was. The relation id becomes the event's business
        // object.
        DynamicObject event = AdminOrgEventService.generateEventDynamicObject(emptyEvent.getDataEntityType().getName(),
                entityNumber, relation.getLong("id"), 0L, "1", null);
        event.set("sourceapp", appId);
        // Any key other than exactly "save", null included, is recorded as "3".
        event.set("operatetype", "save".equals(operateKey) ? "2" : "3");
        return event;
    }
}
