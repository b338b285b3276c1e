package kd.hrmp.hbos.business.service.position;

import kd.hrmp.hbos.common.model.PositionPageInfoModel;

public class PositionModelService {

    /** A new position multi-version model with its default entity numbers. */
    public static PositionPageInfoModel getPositionPageInfo() {
        // Builds a new model on every call, so callers never share one instance.
        return new PositionPageInfoModel();
    }
}
