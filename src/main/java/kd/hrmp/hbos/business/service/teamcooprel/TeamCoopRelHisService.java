package kd.hrmp.hbos.business.service.teamcooprel;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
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
        String entityNumber = hisEntityNumber.substring(0, hisEntityNumber.length() - "his".length());
        return new HistoryEntityModel(entityNumber, hisEntityNumber, null);
    }

    /**
     * Fills the empty event for the relation: operate type "2" on save, "3" on a state change.
     */
    public static DynamicObject genEventObj(String entityNumber, String appId, DynamicObject relation,
            String operateKey, DynamicObject event) {
        String userId = RequestContext.get().getUserId();
        Date now = new Date();
        event.set("id", ORM.create().genLongId(event.getDataEntityType().getName()));
        event.set("sourceapp", appId);
        event.set("sourceentity", entityNumber);
        event.set("sourcebo", relation.getLong("id"));
        event.set("operatetype", "save".equals(operateKey) ? "2" : "3");
        event.set("operateuser", userId);
        event.set("operatedate", now);
        event.set("eventcls", "1");
        event.set("status", "1");
        event.set("creator", userId);
        event.set("modifier", userId);
        event.set("createtime", now);
        event.set("modifytime", now);
        return event;
    }
}
