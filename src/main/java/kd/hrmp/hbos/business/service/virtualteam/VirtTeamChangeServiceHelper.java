package kd.hrmp.hbos.business.service.virtualteam;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

public class VirtTeamChangeServiceHelper {

    public void submitAndEffectBillDyList(DynamicObject changeBill, OperateOption option, VirtTeamInfoModel model,
            String appNumber) {
        throw new UnsupportedOperationException("virtual teams");
    }
}
