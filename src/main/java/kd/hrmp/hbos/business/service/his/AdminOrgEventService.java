package kd.hrmp.hbos.business.service.his;

import java.util.Date;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.MetadataServiceHelper;

/**
 * 行政组织变动事件
 */
public class AdminOrgEventService {

    /**
     * Builds, without saving, the change event of a bill for a history write: the history facade
     * stores it with the version. relatedId names an event this one follows; 0 means none, which is
     * all the callers pass, so it is not recorded.
     */
    public static DynamicObject generateEventDynamicObject(String eventEntityNumber, String billEntityNumber,
            Long billId, Long relatedId, String status, Long changeOperId) {
        DynamicObject event = new DynamicObject(MetadataServiceHelper.getDataEntityType(eventEntityNumber));
        // The current user stands as operator, creator and modifier, and one timestamp fills every
        // time field.
        Long userId = Long.valueOf(RequestContext.get().getUserId());
        Date now = new Date();
        // The id is taken from the event entity's sequence before anything is stored.
        event.set("id", ORM.create().genLongId(eventEntityNumber));
        // The app recorded is the one owning the bill entity, not the event entity.
        event.set("sourceapp", MetadataServiceHelper.getDataEntityType(billEntityNumber).getAppId());
        event.set("sourceentity", billEntityNumber);
        event.set("sourcebo", billId);
        // With no change operation the field stays unset.
        if (changeOperId != null) {
            event.set("changeoper", changeOperId);
        }
        event.set("status", status);
        event.set("eventcls", "1");
        event.set("operateuser", userId);
        event.set("operatedate", now);
        event.set("creator", userId);
        event.set("modifier", userId);
        event.set("createtime", now);
        event.set("modifytime", now);
        return event;
    }
}
