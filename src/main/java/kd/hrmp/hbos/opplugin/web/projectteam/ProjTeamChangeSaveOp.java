/*
 * Runs the "submitandchange" operation for project team change bills. The transaction step hands
 * the event, the inherited operateOption and a ProjectTeamPageInfoModel to
 * ProjTeamServiceHelper.submitAndEffectBillDyList. Unlike the relation ops, it does not cancel the
 * operation. initialize creates the model before the validator receives it.
 */
package kd.hrmp.hbos.opplugin.web.projectteam;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamServiceHelper;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;
import kd.hrmp.hbos.opplugin.web.validate.ProjTeamChangeSaveOpValidator;

/**
 * 项目团队调整.提交并生效执行类
 *
 */
public class ProjTeamChangeSaveOp extends HRDataBaseOp {

	private ProjectTeamPageInfoModel projectTeamPageInfoModel;

	/**
	 * The only operation key that this class acts on during the transaction.
	 */
	private static final String SUBMIT_AND_CHANGE = "submitandchange";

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
		super.onAddValidators(e);
		e.addValidator(new ProjTeamChangeSaveOpValidator(this.projectTeamPageInfoModel));
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		String operationKey = e.getOperationKey();
		// Any other operation key falls through to default and adds nothing beyond the parent's
		// behaviour.
		switch(operationKey) {
		case SUBMIT_AND_CHANGE:
			this.submitAndChange(e);
			break;
		default:
			break;
		}
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Loads the id of the changeoper reference so the helper and validator can read it from
		// each bill.
		e.getFieldKeys().add("changeoper.id");
	}

	private void submitAndChange(BeginOperationTransactionArgs e) {
		ProjTeamServiceHelper helper = new ProjTeamServiceHelper();
		// A new helper is built on each call; operateOption is the option object inherited from
		// the base op.
		helper.submitAndEffectBillDyList(e, operateOption, this.projectTeamPageInfoModel);
	}
}
