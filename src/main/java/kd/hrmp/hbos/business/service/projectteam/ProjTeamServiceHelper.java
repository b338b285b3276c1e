package kd.hrmp.hbos.business.service.projectteam;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

public class ProjTeamServiceHelper {

    public void submitAndEffectBillDyList(BeginOperationTransactionArgs e, OperateOption option,
            ProjectTeamPageInfoModel model) {
        throw new UnsupportedOperationException("project roles and teams");
    }
}
