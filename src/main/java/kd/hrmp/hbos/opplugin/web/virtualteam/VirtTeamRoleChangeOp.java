/*
 * Validates a role relation change save with two validators built on one shared info model: the
 * role save validator and a change validator. No transaction step is overridden here, so the
 * inherited behaviour applies once validation passes.
 */
package kd.hrmp.hbos.opplugin.web.virtualteam;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;
import kd.hrmp.hbos.opplugin.validator.virtualteam.VirtTeamRoleSaveValidator;
import kd.hrmp.hbos.opplugin.validator.virtualteam.VirtteamRolesChangeValidator;

/**
 * @Description 角色赋编制调整保存操作插件
 */
public class VirtTeamRoleChangeOp extends HRDataBaseOp {
    protected VirtTeamInfoModel virtTeamInfoModel = new VirtTeamInfoModel();


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new VirtTeamRoleSaveValidator(virtTeamInfoModel));
        // 校验角色赋编制关系是否有更新
        e.addValidator(new VirtteamRolesChangeValidator(virtTeamInfoModel));
    }

}
