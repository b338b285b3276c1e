package kd.hrmp.hbos.business.service.position;

import kd.hrmp.hbos.common.model.PositionPageInfoModel;

public class PositionModelService {

    public static PositionPageInfoModel getPositionPageInfo() {
        return new PositionPageInfoModel();
    }
}
