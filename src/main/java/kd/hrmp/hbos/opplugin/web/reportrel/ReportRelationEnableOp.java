/*
 * Runs as an operation plugin for reporting-relation records and chooses its work by operation
 * key. initialize stores a model whose page, history and event entity names, handler class, source
 * app and interaction sponsor drive every later hook, so it must run first. Before the
 * transaction, any entity with a future enable date gets enable "1", and enable checks each record
 * against already-enabled relations of the same role and reporting type, asking the user to
 * confirm before overwriting them. Inside the transaction, each operation passes the entities and
 * its own code strings to the service helper to write history and red-letter records.
 */
package kd.hrmp.hbos.opplugin.web.reportrel;

import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.business.service.reportrelation.ReportRelationServiceHelper;
import kd.hrmp.hbos.common.model.ReportRelEnableOpModel;
import kd.hrmp.hbos.opplugin.validator.reportrel.ReportRelationEnableValidator;

/**
 * 汇报关系单据的操作插件（保存、启用、停用、变更、修订、生效、删除）
 */
public class ReportRelationEnableOp extends HRDataBaseOp {
  /**
   * Field key that the save branch compares with "1".
   */
  private static final String EDIT_DATA_CHANGE_FLAG = "flag";

  /**
   * Shared by all hooks; it stays null until initialize runs, so every later hook depends on that
   * call.
   */
  private ReportRelEnableOpModel reportRelEnableOpModel;

  @Override
  public void initialize(InitOperationArgs e) {
    // 根据当前单据类型初始化业务模型
    initReportRelEnableOpModel(getReportRelEnableOpInfo());
  }

  private void initReportRelEnableOpModel(ReportRelEnableOpModel reportRelEnableOpModel) {
    this.reportRelEnableOpModel = reportRelEnableOpModel;
  }

  /**
   * Subclasses can override this to supply a model with other entity names; the default returns a
   * new model as built by its constructor.
   */
  protected ReportRelEnableOpModel getReportRelEnableOpInfo() {
    return new ReportRelEnableOpModel();
  }

  @Override
  public void onPreparePropertys(PreparePropertysEventArgs e) {
    // 追加所有字段
    List<String> fieldKeys = e.getFieldKeys();
    // Adds every field of the model's page entity to the loaded keys, so later steps that read
    // enabledate, enable or id find them on the entities.
    MainEntityType entityType =
        EntityMetadataCache.getDataEntityType(reportRelEnableOpModel.getReportRelPageEntiy());
    Set<String> allFieldSet = entityType.getAllFields().keySet();
    fieldKeys.addAll(allFieldSet);
  }

  @Override
  public void onAddValidators(AddValidatorsEventArgs e) {
    super.onAddValidators(e);
    // 忽略红字实体的引用校验
    getOption().setVariableValue("ignorerefentityids",
    	"haos_reportrelred,hbos_reportrelred");

    // The validator gets the same model instance, so it checks against the same entity names as
    // the transaction code.
    e.addValidator(new ReportRelationEnableValidator(this.reportRelEnableOpModel));
  }

  @Override
  public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    super.beforeExecuteOperationTransaction(e);
    // Lower-casing lets a mixed-case key such as "doChange" match the lower-case constants here
    // and in the switch.
    String operationKey = e.getOperationKey().toLowerCase();

    DynamicObject[] dataEntities = e.getDataEntities();
    // Indexing assumes at least one entity; an empty array throws here before any other step.
    DynamicObject data = dataEntities[0];

    // Runs for every operation key, before enable filtering, so even dropped entities have their
    // flag changed in memory.
    setEnable4Future(dataEntities);
    if ("enable".equals(operationKey)) {
      // The replacement array is shorter than the input only when the user declined the overwrite
      // prompt.
      e.setDataEntities(judgementEnableReportingRel(dataEntities));
    }

    if ("disable".equals(operationKey)) {

    }

    if ("save".equals(operationKey)) {
      if ("1".equals(data.get(EDIT_DATA_CHANGE_FLAG))) {

      }
    }

  }

  @Override
  public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    super.beginOperationTransaction(e);
    DynamicObject[] reportRelDys = e.getDataEntities();
    String operationKey = e.getOperationKey().toLowerCase();
    // Codes passed to the helper differ per branch: enable uses "3" and "6", disable "3" and "7",
    // dochange "1" and "5", revise "5" and "5".
    switch (operationKey) {
      case "save":
        saveAndUpdateReportRel(reportRelDys);
        // Cancelling keeps the standard save from running after the helper's writes, and the
        // result is still set to success.
        e.setCancelOperation(true);
        this.getOperationResult().setSuccess(true);
        break;
      case "enable":
        // 启用时保存历史表
        ReportRelationServiceHelper.enableReportRelHis(reportRelDys, "3", reportRelEnableOpModel.getEventPageEntity(), reportRelEnableOpModel.getHisPageEntity(),
        		reportRelEnableOpModel.getHandleClassName(), reportRelEnableOpModel.getSourceApp());
        // 生成红字汇报关系
        ReportRelationServiceHelper.saveRelaitionRed("6", reportRelDys,reportRelEnableOpModel.getReportRelPageEntiy());
        break;
      case "disable":
        // 停用时添加历史记录
        ReportRelationServiceHelper.disableReportRelHis(reportRelDys,"3", reportRelEnableOpModel.getEventPageEntity(), reportRelEnableOpModel.getHisPageEntity(),
        		reportRelEnableOpModel.getHandleClassName(), reportRelEnableOpModel.getSourceApp());
        ReportRelationServiceHelper.saveRelaitionRed("7", reportRelDys,reportRelEnableOpModel.getReportRelPageEntiy());
        break;
      case "dochange":
        ReportRelationServiceHelper.changeReportRelHis(reportRelDys,"1", reportRelEnableOpModel.getEventPageEntity(), reportRelEnableOpModel.getHisPageEntity(),
        		reportRelEnableOpModel.getHandleClassName(), reportRelEnableOpModel.getSourceApp());
        ReportRelationServiceHelper.saveRelaitionRed("5", reportRelDys,reportRelEnableOpModel.getReportRelPageEntiy());
        break;
      case "revise":
        ReportRelationServiceHelper.saveReviseReportRel(reportRelDys,"5", reportRelEnableOpModel.getEventPageEntity(), reportRelEnableOpModel.getHisPageEntity(),
        		reportRelEnableOpModel.getHandleClassName(), reportRelEnableOpModel.getSourceApp());
        ReportRelationServiceHelper.saveRelaitionRed("5", reportRelDys,reportRelEnableOpModel.getReportRelPageEntiy());
        break;
      case "doeffect":
        // 生效时更新汇报关系
        ReportRelationServiceHelper.effectReportRel(reportRelEnableOpModel.getHisPageEntity(), reportRelEnableOpModel.getHandleClassName());
        break;
      case "delete":
        // 删除历史记录，并取消后续标准操作
        ReportRelationServiceHelper.deleteReportRelHis(reportRelDys,reportRelEnableOpModel.getHisPageEntity(), reportRelEnableOpModel.getHandleClassName());
        e.setCancelOperation(true);
        break;
      default:
        break;
    }
  }

  /**
   * 启用日期晚于当前时间的数据，启用状态置为"1"
   * @param reportRels
   */
  private void setEnable4Future(DynamicObject[] reportRels) {
    Arrays.stream(reportRels).forEach(reportRel -> {
      // The null check comes first because getDate is called twice; e.g. an enable date of
      // tomorrow sets enable "1", while a past date or null leaves the value as it is.
      if (reportRel.getDate("enabledate") != null && reportRel.getDate("enabledate").after(new Date())) {
        reportRel.set("enable", "1");
      }
    });
  }

  /**
   * 为原有汇报关系保存一条已停用的副本，并将启用日期置为当前日期
   * @param data
   */
  private void saveReportRel(DynamicObject data) {
    Date nowDate = new Date();

    QFilter filter = new QFilter("id", "=", data.get("id"));
    // Only the row count matters here; no row for this id means a new record, so nothing is
    // copied.
    DynamicObjectCollection reportRels = QueryServiceHelper.query("hbos_reportingrelation","createtype",new QFilter[] {filter});
    //代表新增，直接启用
    if(reportRels == null || reportRels.size() == 0) {
      return;
    }
    // Builds a fresh record, copies the stored row's key fields, and saves it as a separate
    // disabled snapshot.
    DynamicObject reportRel = new DynamicObject(MetadataServiceHelper.getDataEntityType("hbos_reportingrelation"));
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_reportingrelation");
    DynamicObject storedRel = serviceHelper.queryOne("role,company,reportingtype,adminorg,enabledate,parent,parentadmin,parentcompany,position,parentposition,createtype,enable,disabledate,virtualteam,parentvirtualteam,creator,createtime,modifier,modifytime,enabler,disabler,description", new QFilter[] {filter});
    reportRel.set("role", storedRel.get("role"));
    reportRel.set("company", storedRel.get("company"));
    reportRel.set("reportingtype", storedRel.get("reportingtype"));
    reportRel.set("adminorg", storedRel.get("adminorg"));
    reportRel.set("enabledate", storedRel.get("enabledate"));
    // The copy ends on the current time, and the incoming entity starts from that same instant
    // below, so the two periods meet.
    reportRel.set("disabledate", nowDate);
    reportRel.set("parent", storedRel.get("parent"));
    reportRel.set("parentadmin", storedRel.get("parentadmin"));
    reportRel.set("parentcompany", storedRel.get("parentcompany"));
    reportRel.set("position", storedRel.get("position"));
    reportRel.set("parentposition", storedRel.get("parentposition"));
    reportRel.set("enable", "0");
    reportRel.set("createtype", storedRel.get("createtype"));
    serviceHelper.saveOne(reportRel);

    // Runs only after the copy is saved; the changed date lives on the incoming entity and is
    // persisted by whatever saves that entity.
    data.set("enabledate", nowDate);
  }

  /**
   * 按新增/修改分别记录历史表数据及红字汇报关系
   * @param reportRels
   */
  private void saveAndUpdateReportRel(DynamicObject[] reportRels) {
    // Stored rows are looked up by id to tell records that already exist from new ones.
    List<Long> ids = Arrays.stream(reportRels).map(reportRel -> reportRel.getLong("id")).collect(Collectors.toList());
    DynamicObject[] rels = ReportRelationServiceHelper.queryReportRelsById(ids);
    Map<Long, DynamicObject> relsMap = Maps.newHashMapWithExpectedSize(reportRels.length);
    if(rels != null && rels.length > 0) {
      Arrays.stream(rels).forEach(rel -> {
        relsMap.put(rel.getLong("id"), rel);
      });
    }

    List<DynamicObject> saveList = new ArrayList<>();
    List<DynamicObject> updateList = new ArrayList<>();

    for(DynamicObject reportRelDy : reportRels) {
      //特殊标记：表单页面直接点击保存
      boolean isFromOp = this.getOption().containsVariable("isupdate");
      if (!isFromOp){
        saveList.add(reportRelDy);
        continue;
      }
      String isUpdate = this.getOption().getVariableValue("isupdate");
      // New only when isupdate is "0" and no stored row exists; e.g. isupdate "0" with a stored
      // row for id 10 counts as an update, and isupdate "1" always does.
      if(HRStringUtils.equals(isUpdate, "0") && relsMap.get(reportRelDy.getLong("id")) == null) { //新增的
        saveList.add(reportRelDy);
      }else {
        updateList.add(reportRelDy);
      }
    }

    // New rows use code "2" for both the history and the red-letter record; updated rows below use
    // "3".
    if(saveList.size() != 0) { //记录新增历史记录
      ReportRelationServiceHelper.saveReportRelHis(saveList, "2", reportRelEnableOpModel.getEventPageEntity(), reportRelEnableOpModel.getHisPageEntity(), reportRelEnableOpModel.getHandleClassName(), reportRelEnableOpModel.getSourceApp());
      // 生成红字汇报关系
      ReportRelationServiceHelper.saveRelaitionRed("2", saveList.stream().toArray(DynamicObject[]::new),reportRelEnableOpModel.getReportRelPageEntiy());
    }
    if(updateList.size() != 0) { //记录修改历史记录
      ReportRelationServiceHelper.updateReportRelHis(updateList, "3", reportRelEnableOpModel.getEventPageEntity(), reportRelEnableOpModel.getHisPageEntity(), reportRelEnableOpModel.getHandleClassName(), reportRelEnableOpModel.getSourceApp());
      // 生成红字汇报关系
      ReportRelationServiceHelper.saveRelaitionRed("3", updateList.stream().toArray(DynamicObject[]::new),reportRelEnableOpModel.getReportRelPageEntiy());
    }
  }

  /**
   * 校验同角色同类型是否已有启用的汇报关系，确认覆盖时停用原有数据
   * @param reportRels
   */
  private DynamicObject[] judgementEnableReportingRel(DynamicObject[] reportRels) {
    List<Long> reportRelIds = new ArrayList<>(reportRels.length);
    for (DynamicObject reportRel : reportRels) {
      Long reportRelId = reportRel.getLong("id");
      reportRelIds.add(reportRelId);
    }
    QFilter idFilter = new QFilter("id", "in", reportRelIds);
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(reportRelEnableOpModel.getReportRelPageEntiy());
    // The re-queried rows, not the incoming entities, are what gets sorted into success and
    // conflict, and they carry the names used in the prompt.
    DynamicObject[] reportRelInfos = serviceHelper.query("id, role.id, role.name, parent.id, reportingtype.id, reportingtype.name, enable", new QFilter[] {idFilter});
    List<Long> roleIds = new ArrayList<>(reportRelInfos.length);
    for (DynamicObject reportRelInfo : reportRelInfos) {
      Long roleId = reportRelInfo.getLong("role.id");
      roleIds.add(roleId);
    }
    // Fetches enabled rows for every role in the batch whatever their reporting type; the type is
    // matched in the loop below.
    DynamicObject[] enabledReportingRels = getEnabledData(roleIds);

    DynamicObjectCollection disableReportingRelColl = new DynamicObjectCollection();
    // Both arrays are sized to the input and filled from the front, so unused tail slots stay
    // null; the prompt code skips those nulls.
    DynamicObject[] successReportingRels = new DynamicObject[reportRels.length];
    DynamicObject[] faildReportingRels = new DynamicObject[reportRels.length];
    int successCunt = 0, faildCunt = 0;
    Date nowDate = new Date();
    for (DynamicObject reportRelInfo : reportRelInfos) {
      Long roleId = reportRelInfo.getLong("role.id");
      Long reportingTypeId = reportRelInfo.getLong("reportingtype.id");
      Boolean success = Boolean.TRUE;
      // A record can match several enabled rows; each one is marked disabled and queued, and the
      // record counts as a conflict once.
      for (DynamicObject enabledReportingRel : enabledReportingRels) {
        Long enabledRoelId = enabledReportingRel.getLong("role.id");
        Long enabledReportingTypeId = enabledReportingRel.getLong("reportingtype.id");
        // 已启用数据停用日期置为当前日期
        if (roleId.equals(enabledRoelId) && reportingTypeId.equals(enabledReportingTypeId)) {
          enabledReportingRel.set("enable", "0");
          enabledReportingRel.set("disabledate", nowDate);
          disableReportingRelColl.add(enabledReportingRel);
          success = Boolean.FALSE;
        }
      }
      if (success) {
        successReportingRels[successCunt++] = reportRelInfo;
      } else {
        faildReportingRels[faildCunt++] = reportRelInfo;
      }
    }
    // With conflicts, confirming saves the old enabled rows as disabled and keeps every entity;
    // declining drops the conflicting ones and returns only the successCunt rows without one.
    if (faildCunt > 0) {
      // Returns the user's answer if one is already recorded, otherwise throws to ask for it, so
      // the code below runs only after an answer.
      Boolean result = showInteractionMessage(faildReportingRels);
      if (result) {
        // The queued rows are saved only on confirmation; on refusal their in-memory changes are
        // discarded.
        serviceHelper.save(disableReportingRelColl);
        return reportRels;
      }
      return Arrays.copyOf(successReportingRels, successCunt);
    }
    return reportRels;
  }

  private DynamicObject[] getEnabledData(List<Long> roleIds) {
    // Restricts to enable "1" so rows that are already disabled never count as conflicts.
    QFilter roleFilter = new QFilter("role", "in", roleIds);
    QFilter enableFilter = new QFilter("enable", "=", "1");
    HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(reportRelEnableOpModel.getReportRelPageEntiy());
    return  serviceHelper.query("id, enable, role.id, parent.id, reportingtype.id,disabledate", new QFilter[] {roleFilter, enableFilter});
  }

  private boolean showInteractionMessage(DynamicObject[] faildReportingRels) {
    // An absent option becomes an empty string, which is then parsed into a result holding no
    // answers.
    String confirmResultString = this.getOption().getVariableValue("interactionconfirmresult", "");
    InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
    // Answers are keyed by the model's sponsor name; any recorded value other than "Yes" counts as
    // a refusal.
    if (confirmResult.getResults().containsKey(reportRelEnableOpModel.getInteractionSponore())) {
      String result = confirmResult.getResults().get(reportRelEnableOpModel.getInteractionSponore());
      if ("Yes".equals(result)) {
        return true;
      }
      return false;
    }

    // Builds one line per conflicting record naming its role and reporting type, then adds the
    // overwrite warning at the end.
    StringBuilder errorMessage = new StringBuilder();
    for (DynamicObject reportRelInfo : faildReportingRels) {
      if (reportRelInfo != null) {
        String reportTypeName = reportRelInfo.getString("reportingtype.name");
        String roleName = reportRelInfo.getString("role.name");
        errorMessage.append(
            String.format(ResManager.loadKDString("【%s】已有【%s】类型汇报关系", "ReportRelationEnableOp_0", "hrmp-hbos-opplugin", new Object[0]), roleName, reportTypeName));
        errorMessage.append("\r\n");
      }
    }
    errorMessage.append(ResManager.loadKDString("启用后将会覆盖原有的汇报关系", "ReportRelationEnableOp_1", "hrmp-haos-opplugin", new Object[0]));
    InteractionContext interactionContext = new InteractionContext();
    OperateErrorInfo errorInfo = new OperateErrorInfo();
    errorInfo.setMessage(errorMessage.toString());
    errorInfo.setLevel(ErrorLevel.Warning);
    interactionContext.addOperateInfo(errorInfo);
    // Throwing ends the operation here with a warning-level prompt; the user's choice comes back
    // through the interactionconfirmresult option and is read above on the next pass.
    throw new KDInteractionException(reportRelEnableOpModel.getInteractionSponore(), interactionContext);
  }
}
