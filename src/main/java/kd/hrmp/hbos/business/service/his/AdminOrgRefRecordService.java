package kd.hrmp.hbos.business.service.his;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Records of orgs moved under another org: the old org, the new org it became and the date.
 */
public class AdminOrgRefRecordService {

    /**
     * Loads only oldorg, neworg and effectdate. An old org may have several records.
     */
    public DynamicObject[] queryOrgRefRedByOldOrgId(List<Long> oldOrgIds) {
        return new HRBaseServiceHelper("hbos_adminorgrefred")
                .query("oldorg,neworg,effectdate", new QFilter[]{new QFilter("oldorg", "in", oldOrgIds)});
    }
}
