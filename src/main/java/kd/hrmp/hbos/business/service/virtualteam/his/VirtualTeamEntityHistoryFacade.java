/*
 * An EntityHistoryFacade bound to a history entity type id and the field naming the business
 * object, such as "virtteam".
 */
package kd.hrmp.hbos.business.service.virtualteam.his;

import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

public class VirtualTeamEntityHistoryFacade extends EntityHistoryFacade {

    public VirtualTeamEntityHistoryFacade(String entityTypeId, String boField, VirtTeamInfoModel model) {
        super(entityTypeId, boField);
    }
}
