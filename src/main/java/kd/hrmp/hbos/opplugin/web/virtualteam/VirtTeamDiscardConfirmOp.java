/*
 * Adds one discard-confirm validator for virtual teams and gives it this plugin's own info model;
 * no other operation step is customised.
 */
package kd.hrmp.hbos.opplugin.web.virtualteam;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;
import kd.hrmp.hbos.opplugin.validator.virtualteam.VirtTeamDiscardComfirmValidator;

public class VirtTeamDiscardConfirmOp extends HRDataBaseOp {
    protected VirtTeamInfoModel virtTeamInfoModel = new VirtTeamInfoModel();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new VirtTeamDiscardComfirmValidator(virtTeamInfoModel));
    }
}
