/*
 * Registers ProjTeamDiscardValidator, built with a ProjectTeamPageInfoModel, for the disband
 * operation. It adds no transaction work, and initialize must create the model before the
 * validator is added.
 */
package kd.hrmp.hbos.opplugin.web.projectteam;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;
import kd.hrmp.hbos.opplugin.web.validate.ProjTeamDiscardValidator;

public class ProjTeamDiscardOp extends HRDataBaseOp {

	private ProjectTeamPageInfoModel projectTeamPageInfoModel;

	private void initProjectTeamPageInfo(ProjectTeamPageInfoModel projectTeamPageInfoModel) {
		this.projectTeamPageInfoModel = projectTeamPageInfoModel;
	}

	protected ProjectTeamPageInfoModel getProjectTeamPageInfo() {
		return new ProjectTeamPageInfoModel();
	}

	@Override
	public void initialize(InitOperationArgs e) {
		super.initialize(e);
		initProjectTeamPageInfo(getProjectTeamPageInfo());
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new ProjTeamDiscardValidator(this.projectTeamPageInfoModel));
	}
}
