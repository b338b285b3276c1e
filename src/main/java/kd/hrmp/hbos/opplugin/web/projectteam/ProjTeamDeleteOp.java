/*
 * Deletes project teams by also removing their data: history records are physically deleted
 * through EntityHistoryFacade, keyed by the "projteam" field, and role rows are deleted by a
 * filter on the team ids. The operation is not cancelled here and the parent transaction callback
 * is not called. initialize must create the page-info model first, because the entity names come
 * from it.
 */
package kd.hrmp.hbos.opplugin.web.projectteam;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;
import kd.hrmp.hbos.opplugin.web.validate.ProjTeamDeleteValidator;

public class ProjTeamDeleteOp extends HRDataBaseOp {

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
		super.onAddValidators(e);
		// Unlike the other team ops, this validator is built without the page-info model.
		e.addValidator(new ProjTeamDeleteValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		// 通过datacore框架的子类标识来删除子类
		DynamicObject[] projTeams = e.getDataEntities();
		// The list is sized to the number of selected teams, since each team adds exactly one id.
		List<Long> projTeamIdList = new ArrayList<>(projTeams.length);
		Arrays.stream(projTeams).forEach(projTeamDyObj -> {
			Long projTeamId = projTeamDyObj.getLong("id");
			projTeamIdList.add(projTeamId);
		});
		// The history facade works on the team composite history entity and links records through
		// the "projteam" field, so every history row of the listed teams is targeted.
		EntityHistoryFacade facade = new EntityHistoryFacade(projectTeamPageInfoModel.getProjectTeamCompHisEntity(), "projteam");
		facade.batchPhysicalDeletionDataHis(projTeamIdList);
		// 删除项目团队的角色信息
		HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(projectTeamPageInfoModel.getProjectTeamPageNumber());
		// "in" over the collected ids selects the role rows of every deleted team in one delete
		// call.
		QFilter qFilter = new QFilter("projteam.id", "in", projTeamIdList);
		serviceHelper.deleteByFilter(qFilter.toArray());
	}
}
