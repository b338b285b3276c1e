package kd.hrmp.hbos.business.service.teamcooprel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hrmp.hbos.common.model.TeamCoopRelPageInfoModel;

public class TeamCoopRelHisService {

    public static TeamCoopRelPageInfoModel getTeamCoopRelPageModel() {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static HistoryEntityModel genHisModel(String hisEntityNumber) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }

    public static DynamicObject genEventObj(String entityNumber, String appId, DynamicObject relation,
            String operateKey, DynamicObject event) {
        throw new UnsupportedOperationException("reporting relations, team cooperation, work groups and person-role relations");
    }
}
