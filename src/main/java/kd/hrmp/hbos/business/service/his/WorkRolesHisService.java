package kd.hrmp.hbos.business.service.his;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class WorkRolesHisService {

    public static DynamicObject[] getSEDataHis(List<Long> roleIds, String hisEntityNumber) {
        throw new UnsupportedOperationException("positions and work roles");
    }
}
