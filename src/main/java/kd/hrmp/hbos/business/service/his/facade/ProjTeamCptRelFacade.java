package kd.hrmp.hbos.business.service.his.facade;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class ProjTeamCptRelFacade {

    public static OperationResult dealProjectTeamRelation(DynamicObject[] structRows, String teamEntityNumber,
            String coopRelEntityNumber, String action) {
        throw new UnsupportedOperationException("project roles and teams");
    }
}
