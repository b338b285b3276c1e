/*
 * Enables or disables team cooperation relations for one app and relation entity, both fixed when
 * the instance is made. Each relation takes the new state and gets a change event built by
 * TeamCoopRelHisService. The batch then revises current versions in the history entity named
 * entityNumber plus "his".
 */
package kd.hrmp.hbos.business.service.teamcooprel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;

/**
 * 团队协作关系启用、禁用，并记录历史
 */
public class OrgTeamCoopRelServiceHelper {

    /**
     * Passed with entityNumber to TeamCoopRelHisService.genEventObj for each event.
     */
    private final String appId;

    private final String entityNumber;

    private OrgTeamCoopRelServiceHelper(String appId, String entityNumber) {
        this.appId = appId;
        this.entityNumber = entityNumber;
    }

    public static OrgTeamCoopRelServiceHelper getInstance(String appId, String entityNumber) {
        return new OrgTeamCoopRelServiceHelper(appId, entityNumber);
    }

    public void enableOper(DynamicObject[] relations) {
        changeEnable(relations, "1", "enable");
    }

    public void disableOper(DynamicObject[] relations) {
        changeEnable(relations, "0", "disable");
    }

    /**
     * Sets the state and revises the current version of each relation with it, under a change
     * event.
     */
    private void changeEnable(DynamicObject[] relations, String enable, String operateKey) {
        List<HistoryObjectInfoMdoel> models = new ArrayList<>(relations.length);
        for (DynamicObject relation : relations) {
            relation.set("enable", enable);
            // A fresh, empty event object for each relation, filled in by genEventObj.
            DynamicObject event = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_orgbillchgevent"));
            // Versions take their effective date from startdate, which is not changed here.
            models.add(new HistoryObjectInfoMdoel(
                    TeamCoopRelHisService.genEventObj(entityNumber, appId, relation, operateKey, event), relation, "startdate"));
        }
        // An empty input array skips the history write.
        if (!models.isEmpty()) {
            new SingleEntityHistoryFacade(TeamCoopRelHisService.genHisModel(entityNumber + "his"), "id")
                    .batchModifyAndEffectBoDataHis(models);
        }
    }
}
