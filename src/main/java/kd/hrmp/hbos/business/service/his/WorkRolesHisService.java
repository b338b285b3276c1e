package kd.hrmp.hbos.business.service.his;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class WorkRolesHisService {

    /** The roles' history versions still waiting to take effect (datastatus "0"), with bo and startdate. */
    public static DynamicObject[] getSEDataHis(List<Long> roleIds, String hisEntityNumber) {
        // A role may have several pending versions; each comes back as its own row.
        QFilter filter = new QFilter("datastatus", "=", "0").and("bo", "in", roleIds);
        return new HRBaseServiceHelper(hisEntityNumber).query("bo,startdate", filter.toArray());
    }
}
