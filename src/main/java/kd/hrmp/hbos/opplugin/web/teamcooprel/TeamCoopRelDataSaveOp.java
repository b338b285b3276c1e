/*
 * Operation plug-in that, when validators are registered, attaches a save-data validator built
 * from the team cooperation page model returned by the history service.
 */
package kd.hrmp.hbos.opplugin.web.teamcooprel;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hrmp.hbos.business.service.teamcooprel.TeamCoopRelHisService;
import kd.hrmp.hbos.common.model.TeamCoopRelPageInfoModel;
import kd.hrmp.hbos.opplugin.web.validate.TeamCoopRelSaveDataOpValidator;

public class TeamCoopRelDataSaveOp extends HRCoreBaseBillOp {

  /**
   * Calls the service on every invocation; nothing is cached on the plug-in.
   */
  public TeamCoopRelPageInfoModel getModelInfo() {
    return TeamCoopRelHisService.getTeamCoopRelPageModel();
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    e.addValidator(new TeamCoopRelSaveDataOpValidator(this.getModelInfo()));
  }
}
