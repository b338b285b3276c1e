/*
 * Confirms the disbanding of a project team and of every team beneath it in the structure. For the
 * "comfirm_donothing" key, it reads the team id from the option variable "id", finds the team and
 * all teams below it through the structure long-number prefix, disables their project roles,
 * disables their relations through ProjTeamCptRelFacade, and then saves a new history version for
 * each team with the disband date and course. Relation results are merged into this operation's
 * result. invokreMService is an empty hook that receives the affected team ids before the history
 * save.
 */
package kd.hrmp.hbos.opplugin.web.projectteam;

import com.google.common.collect.Lists;

import java.util.Date;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.business.service.his.facade.ProjTeamCptRelFacade;
import kd.hrmp.hbos.business.service.his.facade.ProjectRolesServiceFacade;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;
import kd.hrmp.hbos.opplugin.web.validate.ProjTeamDiscardComfirmValidator;

/**
 * @description: 项目团队解散确认，执行类
 */
public class ProjTeamDiscardConfirmOp extends HRDataBaseOp {

	/**
	 * Set in initialize and supplies every entity name used below, so no transaction step works
	 * without it.
	 */
	private ProjectTeamPageInfoModel projectTeamPageInfoModel;

	private static final String DISCARD_DATE = "disbanddate";
	private static final String DISCARD_COURSE = "disbandcourse";
	private static final String ENABLE = "enable";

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
		e.addValidator(new ProjTeamDiscardComfirmValidator(this.projectTeamPageInfoModel));
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		// The key is lowercased before the comparison, so the match does not depend on case.
		String operationKey = e.getOperationKey().toLowerCase();
		if ("comfirm_donothing".equals(operationKey)) {
			DynamicObject[] projTeams = e.getDataEntities();
			// The team id comes from the operation option, not from the data entities; if the
			// variable is missing, Long.valueOf(null) throws NumberFormatException.
			Long projTeamId = Long.valueOf(this.getOption().getVariableValue("id"));
			// The date and course are read only from the first entity and are applied to every
			// affected team.
			Date discarddate = projTeams[0].getDate(DISCARD_DATE);
			ILocaleString discardcourse = projTeams[0].getLocaleString(DISCARD_COURSE);
			DynamicObject[] projteamBaseDys = this.getAllSubordinateProTeam(projTeamId);
			DynamicObjectCollection projTeamCollection = this.changeToDynamicObjectCollection(projteamBaseDys);
			ProjectRolesServiceFacade.disableProjRolesByProjTeam(projTeamCollection, this.projectTeamPageInfoModel.getProjectRoleInfoModel());
			DynamicObject[] projTeamStructDyObjs = this.generateProjectTeamStructDyObjs(projTeamId);
			// The relation step uses struct rows from the history struct entity, while the role
			// step uses base records found through the struct page entity.
			OperationResult relationResult = ProjTeamCptRelFacade.dealProjectTeamRelation(projTeamStructDyObjs, this.projectTeamPageInfoModel.getProjectTeamBasePageNumber(), this.projectTeamPageInfoModel.getProjectTeamCoopRel(), "disable");
			// Merging makes any errors from the relation facade show up in this operation's
			// result.
			this.getOperationResult().mergeOperateResult(relationResult);
			List<Long> idList = Lists.newArrayListWithExpectedSize(projteamBaseDys.length);

			for (DynamicObject projteamBase : projteamBaseDys) {
				idList.add((Long)projteamBase.getPkValue());
			}

			this.invokreMService(idList);
			this.discardAndNewProjteamHis(projteamBaseDys, discarddate, discardcourse);
		}

	}

	/**
	 * Returns the team and its descendants from the struct history entity, limited to rows with
	 * datastatus "1". A struct row for the team must exist, or getString on a null result throws.
	 * Example: a long number "01" matches "01", "0101" and "010203".
	 */
	private DynamicObject[] generateProjectTeamStructDyObjs(Long proTeamId) {
		String selectProperties = "id,projteam,structlongnumber";
		HRBaseServiceHelper projteamstructHelper = new HRBaseServiceHelper(this.projectTeamPageInfoModel.getProjectTeamStructHisNumber());
		QFilter projteamFilter = new QFilter("projteam", "=", proTeamId);
		DynamicObject teamStruct = projteamstructHelper.queryOne(selectProperties, new QFilter[]{projteamFilter});
		String structlongnumber = teamStruct.getString("structlongnumber");
		QFilter slnFilter = new QFilter("structlongnumber", "like", structlongnumber + "%");
		QFilter statusFilter = new QFilter("datastatus", "=", "1");
		return projteamstructHelper.query("projteam,parent", new QFilter[]{slnFilter, statusFilter});
	}

	/**
	 * Empty extension point. A subclass can override it to act on the ids of every team being
	 * disbanded; it runs after the relations are disabled and before the history save.
	 */
	protected void invokreMService(List<Long> idList) {
	}

	/**
	 * Copies the array into a collection because the role facade takes a DynamicObjectCollection.
	 */
	private DynamicObjectCollection changeToDynamicObjectCollection(DynamicObject[] projTeams) {
		DynamicObjectCollection resultDyColl = new DynamicObjectCollection();

		for (DynamicObject dynamicObject : projTeams) {
			resultDyColl.add(dynamicObject);
		}

		return resultDyColl;
	}

	/**
	 * Looks up the team's struct row, then collects every struct row whose long number starts with
	 * it, which includes the team itself. It then loads the base records for those teams whose
	 * enable value is "1" or "2".
	 */
	private DynamicObject[] getAllSubordinateProTeam(Long proTeamId) {
		String selectProperties = "id,projteam,structlongnumber";
		HRBaseServiceHelper projteamstructHelper = new HRBaseServiceHelper(this.projectTeamPageInfoModel.getProjectTeamStructPageNumber());
		QFilter projteamFilter = new QFilter("projteam", "=", proTeamId);
		DynamicObject teamStruct = projteamstructHelper.queryOne(selectProperties, new QFilter[]{projteamFilter});
		String structlongnumber = teamStruct.getString("structlongnumber");
		QFilter slnFilter = new QFilter("structlongnumber", "like", structlongnumber + "%");
		DynamicObject[] projteamstructDys = projteamstructHelper.query(selectProperties, new QFilter[]{slnFilter});
		List<Long> proTeamIds = Lists.newArrayListWithExpectedSize(10);

		for (DynamicObject projteamstruct : projteamstructDys) {
			long projteamid = projteamstruct.getLong("projteam.id");
			proTeamIds.add(projteamid);
		}

		HRBaseServiceHelper projteamBaseHelper = new HRBaseServiceHelper(this.projectTeamPageInfoModel.getProjectTeamBasePageNumber());
		QFilter projteamQfilter = new QFilter("id", "in", proTeamIds);
		QFilter enableQfilter = new QFilter(ENABLE, "in", new String[]{"1", "2"});
		// Selects all fields of the base entity, so each record can be saved in full as a new
		// history version.
		String projteamProperties = HistoryEntityUtils.getFieldsNamesString(this.projectTeamPageInfoModel.getProjectTeamBasePageNumber());
		return projteamBaseHelper.query(projteamProperties, new QFilter[]{projteamQfilter, enableQfilter});
	}

	/**
	 * For each team it sets the disband course and date and an enable value of '0', and builds a
	 * change event with the current user and time. All the pairs are then saved and made effective
	 * in a single batch call.
	 */
	private void discardAndNewProjteamHis(DynamicObject[] projteamBaseDys, Date discarddate, ILocaleString discardcourse) {
		EntityHistoryFacade facade = new EntityHistoryFacade(this.projectTeamPageInfoModel.getProjectTeamCompHisEntity(), "id");
		List<HistoryObjectInfoMdoel> modifyModelList = Lists.newArrayListWithExpectedSize(10);

		for (DynamicObject projteamBase : projteamBaseDys) {
			projteamBase.set("discardcourse", discardcourse);
			projteamBase.set(DISCARD_DATE, discarddate);
			projteamBase.set(ENABLE, '0');
			// A new event object is built for each team, so every team gets its own change event.
			DynamicObject eventDyn = new DynamicObject(MetadataServiceHelper.getDataEntityType(this.projectTeamPageInfoModel.getProjectTeamChgEvent()));
			Date todayTime = new Date();
			eventDyn.set("sourceapp", ((MainEntityType)projteamBase.getDataEntityType()).getAppId());
			eventDyn.set("sourceentity", this.projectTeamPageInfoModel.getProjectTeamBasePageNumber());
			eventDyn.set("sourcebo", projteamBase.getPkValue());
			eventDyn.set("operatetype", "3");
			eventDyn.set("operateuser", RequestContext.get().getUserId());
			eventDyn.set("operatedate", todayTime);
			eventDyn.set("eventcls", "1");
			eventDyn.set("status", "1");
			eventDyn.set("creator", RequestContext.get().getUserId());
			eventDyn.set("modifier", RequestContext.get().getUserId());
			eventDyn.set("createtime", todayTime);
			eventDyn.set("modifytime", todayTime);
			// Pairs the event with the updated team and passes "startdate" as the name of the date
			// field.
			HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(eventDyn, projteamBase, "startdate");
			modifyModelList.add(model);
		}

		facade.batchSaveAndEffectDataHis(this.projectTeamPageInfoModel.getProjectTeamBaseHisNumber(), modifyModelList);
	}
}
