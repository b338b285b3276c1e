/*
 * Saves, enables, disables and changes position records and keeps each position's linked work-role
 * record in step with it. onPreparePropertys loads every field of the position entity.
 * beforeExecuteOperationTransaction runs checks that can raise a confirmation prompt, cancel the
 * batch or drop positions from it. beginOperationTransaction then writes position history through
 * PositionServiceHelper and work-role history through WorkRoleServiceHelper, chosen by operation
 * key. Each prompt is raised as a KDInteractionException under one of two sponsor keys; the check
 * returns a value only when the option variable "interactionconfirmresult" already holds an answer
 * under that key.
 */
package kd.hrmp.hbos.opplugin.web;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.interaction.InteractionConfirmResult;
import kd.bos.entity.operate.interaction.InteractionContext;
import kd.bos.entity.operate.interaction.KDInteractionException;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.common.util.NumberGenerater;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.business.service.position.PositionModelService;
import kd.hrmp.hbos.business.service.position.PositionServiceHelper;
import kd.hrmp.hbos.common.constants.WorkRolesConstants;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;
import kd.hrmp.hbos.opplugin.web.validate.PositionSaveOpValidator;

/**
 * Every entity and work-role page number comes from getModelInfo, so a subclass that overrides it
 * moves all queries, saves and the validator to its own model together.
 */
public class PositionSaveOp extends HRDataBaseOp {

    /**
     * Only judgeEffdate logs through this, when the history lookup throws ParseException.
     */
    private static Log LOGGER = LogFactory.getLog(PositionSaveOp.class);
    /**
     * The key that showInteractionMessage raises its prompt under and later reads the answer from;
     * the two uses must stay equal or the remembered answer is never found.
     */
    private static final String INTERACTION_SPONORE = "kd.hrmp.hbos.opplugin.web.PositionSaveOp";
    /**
     * A separate key for the effective-date prompt in showMessage, so its answer is remembered
     * apart from the main-charge prompt's answer.
     */
    private static final String INTERACTION_SPONORE2 = "kd.hrmp.hbos.opplugin.web.PositionSaveOp2";

    /**
     * Called anew at each use and not cached, so every call reaches PositionModelService.
     */
    protected PositionPageInfoModel getModelInfo() {
        return PositionModelService.getPositionPageInfo();
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds the name of every property of the position entity to the load list, so later steps
        // can read fields such as effdt, workrole, rolename and parentrole even when the form sent
        // fewer.
        List<String> fieldKeys = e.getFieldKeys();
        List<String> nameList = new ArrayList<>();
        // The empty object is built only to reach its entity type and that type's property list.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(getModelInfo().getBillEntityNumber());
        DataEntityPropertyCollection properties = helper.generateEmptyDynamicObject().getDataEntityType().getProperties();
        for (IDataEntityProperty iDataEntityProperty : properties) {
            String name = iDataEntityProperty.getName();
            nameList.add(name);
        }
        fieldKeys.addAll(nameList);
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs e) {
        // The validator gets the same model info, so it checks against the same entity as the rest
        // of this plugin.
        e.addValidator(new PositionSaveOpValidator(getModelInfo()));
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        // Only the entities that passed validation go into the checks, while setEnable4Future
        // below changes all data entities.
        List<ExtendedDataEntity> datas = e.getValidExtDataEntities();
        // Runs before the checks because judjementMainChargeBeforeSave only checks positions whose
        // enable is "1", and this step sets that value on future-dated positions.
        setEnable4Future(e.getDataEntities());
        // Lower-cased so the comparisons below match whatever case the operation key is configured
        // with.
        String operationKey = e.getOperationKey().toLowerCase();
        if (HRStringUtils.equals(operationKey, "enable")) {
            // The batch is replaced by whatever judgeEnableWorkRoles returns, so positions whose
            // conflict the user declines drop out of the enable.
            e.setDataEntities(judgeEnableWorkRoles(datas));
        } else if (!this.getOption().containsVariable("import") && ("save".equals(operationKey) || "dochange".equals(operationKey))) {
            // The main-charge check is skipped when the date check already cancels; because it may
            // prompt or save, order matters here.
            e.cancel = !this.judgeEffdate(datas, operationKey);
            //保存前判断
            e.cancel = e.cancel || !judjementMainChargeBeforeSave(datas);

        }

    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey().toLowerCase();
        DynamicObject[] positions = e.getDataEntities();
        // Fills a missing effdt on imported rows before any history is written from the positions.
        this.setDefaultDate(positions);

        // Only the dochange branch uses this list view.
        List<DynamicObject> dataList = Arrays.asList(positions);
        switch (operationKey) {
            case "save":
            case "saveandnew":
                // The helper writes the records itself, so the standard operation is then
                // cancelled and the result is still marked successful; saveandnew takes the same
                // path.
                saveAndUpdatePosition(positions);
                e.setCancelOperation(true);
                this.getOperationResult().setSuccess(true);
                break;
            case "enable":
                // 启用
                PositionServiceHelper.enablePositionHis(positions, "6", getModelInfo());
                // Work-role history is written after the position history, with the roles found by
                // the position ids.
                enableWorkRoles(positions);
                break;
            case "disable":
                // 停用
                PositionServiceHelper.disablePositionHis(positions, "7", getModelInfo());
                disableWorkRole(positions);
                break;
            case "dochange":
                // 变更
                PositionServiceHelper.changePositionHis(positions, "5", getModelInfo());
                // isChange true makes createNewWorkRole write existing roles with code "3" instead
                // of the "1" used on save.
                this.createNewWorkRole(dataList, true);
                break;
            default:
                break;
        }

    }

    /**
     * 设置未来生效的岗位 状态是启用
     */
    private void setEnable4Future(DynamicObject[] positions) {
        // Only dates strictly after the current moment count: effdt tomorrow sets enable to "1",
        // while effdt earlier today is not after now and is left as it was; a null effdt is
        // skipped.
        Arrays.stream(positions).forEach(position -> {
            if ((null != position.getDate("effdt")) && position.getDate("effdt").after(new Date())) {
                position.set("enable", "1");
            }
        });
    }

    private void setDefaultDate(DynamicObject[] positions) {
        // Acts only when the import variable exists and equals "1"; positions that already have an
        // effdt keep it.
        if (this.getOption().containsVariable("import") && "1".equals(this.getOption().getVariableValue("import"))) {
            for (DynamicObject position : positions) {
                if (position.getDate("effdt") == null) {
                    position.set("effdt", WorkRoleServiceHelper.getNowOneDate());
                }
            }
        }
    }

    /**
     * 新增保存岗位时的生命周期同步到工作角色
     */
    private void saveAndUpdatePosition(DynamicObject[] positions) {
        // Looks up which incoming ids already exist in storage, with one query for the whole
        // batch.
        List<Long> ids = Arrays.stream(positions).map(position -> position.getLong("id")).collect(Collectors.toList());
        DynamicObject[] storedPositions = PositionServiceHelper.queryPositionsById(ids);
        Map<Long, DynamicObject> posMap = Maps.newHashMapWithExpectedSize(positions.length);
        // A null or empty result leaves the map empty, so every position is treated as new.
        if (storedPositions != null && storedPositions.length > 0) {
            Arrays.stream(storedPositions).forEach(storedPosition -> posMap.put(storedPosition.getLong("id"), storedPosition));
        }

        List<DynamicObject> saveList = new ArrayList<>();
        List<DynamicObject> updateList = new ArrayList<>();

        // Splits by presence in storage: three positions of which two are stored give one save and
        // two updates.
        for (DynamicObject positionDy : positions) {
            if (posMap.get(positionDy.getLong("id")) == null) {
                saveList.add(positionDy);
            } else {
                updateList.add(positionDy);
            }
        }

        if (saveList.size() != 0) {
            // Roles are built before the position history is written, because createNewWorkRole
            // sets "workrole" on positions that have no role yet.
            this.createNewWorkRole(saveList, false);
            PositionServiceHelper.savePositionHis(saveList, "2", getModelInfo());
        }

        if (updateList.size() != 0) {
            this.createNewWorkRole(updateList, false);
            // Both lists pass isChange false, so any existing role is written with code "1".
            PositionServiceHelper.updatePositionHis(updateList, "3", getModelInfo());
        }
    }

    private void enableWorkRoles(DynamicObject[] positions) {
        // Maps position ids to role ids, loads those roles from the work-role page and writes
        // their history with code "5".
        List<Long> positionIds = Arrays.stream(positions).map(position -> position.getLong("id")).collect(Collectors.toList());
        List<Long> roleIds = WorkRoleServiceHelper.getRoleIdsByPositionIds(positionIds);
        WorkRoleServiceHelper.saveWorkRolesHisComm("5",
                getModelInfo().getWorkRolesModel(),
                WorkRoleServiceHelper
                        .getRolesById(roleIds, getModelInfo().getWorkRolesModel().getWorkRolesPageNumber()));
    }

    /**
     * Same lookup as enableWorkRoles, but the history is written with code "6".
     */
    private void disableWorkRole(DynamicObject[] positions) {
        List<Long> positionIds = Arrays.stream(positions).map(position -> position.getLong("id")).collect(Collectors.toList());
        List<Long> roleIds = WorkRoleServiceHelper.getRoleIdsByPositionIds(positionIds);
        WorkRoleServiceHelper.saveWorkRolesHisComm("6", getModelInfo().getWorkRolesModel(),
                WorkRoleServiceHelper.getRolesById(roleIds, getModelInfo().getWorkRolesModel().getWorkRolesPageNumber()));

    }

    /**
     * 工作角色新增保存，传入集合，增加或修改
     */
    private List<DynamicObject> createNewWorkRole(List<DynamicObject> positions, boolean isChange) {
        List<DynamicObject> workRoleSaveList = Lists.newArrayListWithExpectedSize(16);
        List<DynamicObject> workRoleUpdateList = Lists.newArrayListWithExpectedSize(16);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroles");

        // One query maps each position id to the role already bound to it; positions absent from
        // the map get a new role.
        Map<Long, DynamicObject> workRoleMap = this.getWorkRoleByPosition(positions, serviceHelper);
        for (DynamicObject position : positions) {
            //根据岗位的id查出对应角色，生成角色

            DynamicObject workRole;
            if (null == workRoleMap.get(position.getLong("id"))) {
                //需要新增保存 position的id查不到，说明是新建保存，workrole肯定也是null
                workRole = this.setWorkRoleDy(position, serviceHelper);
                position.set("workrole", workRole);
                workRoleSaveList.add(workRole);
                String number = position.getString("number");
                // The number is stored trimmed of surrounding spaces only on this new-role path.
                position.set("number", number.trim());

            } else {
                // An existing role is updated in place from the position's role fields, with
                // startdate taken from effdt.
                workRole = workRoleMap.get(position.getLong("id"));
                // 不需要新增，直接修改保存
                ILocaleString workRoleName = position.getLocaleString("rolename");
                DynamicObject parentRole = position.getDynamicObject("parentrole");
                DynamicObject roleType = position.getDynamicObject("roletype");
                workRole.set("name", workRoleName);
                workRole.set("parentrole", parentRole);
                workRole.set("roletype", roleType);
                workRole.set("mainpeoincharge", position.get("mainpeoincharge"));
                workRole.set("description", position.get("roledescription"));
                workRole.set("startdate", position.getDate("effdt"));
                workRole.set("adminorg", position.get("adminorg"));
                workRoleUpdateList.add(workRole);
            }
        }
        // New roles are written with code "2"; updated roles with "3" for a change and "1"
        // otherwise.
        if (workRoleSaveList.size() != 0) {
            WorkRoleServiceHelper.saveWorkRolesHis("2", workRoleSaveList.toArray(new DynamicObject[0]));
        }

        if (workRoleUpdateList.size() != 0) {
            if (isChange) {
                WorkRoleServiceHelper.saveWorkRolesHis("3", workRoleUpdateList.toArray(new DynamicObject[0]));
            } else {
                WorkRoleServiceHelper.saveWorkRolesHis("1", workRoleUpdateList.toArray(new DynamicObject[0]));
            }
        }
        // Returns the same list it was given; no caller uses the result.
        return positions;
    }

    /**
     * 根据岗位IDlist ,查询对应工作角色的信息
     */
    private Map<Long, DynamicObject> getWorkRoleByPosition(List<DynamicObject> positions, HRBaseServiceHelper serviceHelper) {
        List<Long> idList = Lists.newArrayListWithExpectedSize(positions.size());
        for (DynamicObject position : positions) {
            idList.add(position.getLong("id"));
        }
        // One "in" filter loads the roles of every position in the batch at once.
        QFilter positionFilter = new QFilter("position", "in", idList);
        DynamicObject[] workRoleDys = serviceHelper.loadDynamicObjectArray(new QFilter[]{positionFilter});
        Map<Long, DynamicObject> workRoleMap = Maps.newHashMapWithExpectedSize(workRoleDys.length);
        for (DynamicObject workRole : workRoleDys) {
            // Keyed by the id of each role's position; if two roles point at the same position,
            // the later one in the array wins.
            workRoleMap.put(workRole.getLong("position.id"), workRole);
        }
        return workRoleMap;
    }

    /**
     * 更新或者新建工作角色信息
     */
    private DynamicObject setWorkRoleDy(DynamicObject position, HRBaseServiceHelper serviceHelper) {
        DynamicObject workRoleObj;
        // A position with no role gets a new role object; otherwise the stored role is loaded by
        // its id.
        if (position.get("workrole") == null) {
            //新建工作角色
            workRoleObj = new DynamicObject(MetadataServiceHelper.getDataEntityType(getModelInfo().getWorkRolesModel()
                    .getWorkRolesPageNumber()));
            Date date = new Date();
            workRoleObj.set("adminorg", position.get("adminorg"));
            workRoleObj.set("createtype", "2");
            workRoleObj.set("createtime", date);
            workRoleObj.set("startdate", position.getDate("effdt"));
            workRoleObj.set("enable", "2");
            workRoleObj.set("status", "C");
            // The role number comes from NumberGenerater under the key "ROLES" and the current
            // time.
            String number = NumberGenerater.getInstance().generaterNextNumber(new Date(), "ROLES");
            workRoleObj.set("number", number);
        } else {
            //查询已有的工作角色
            workRoleObj = serviceHelper.queryOne(position.get("workrole.id"));
        }
        //优先使用角色名称，否则使用岗位名称
        if (position.get("rolename") != null) {
            workRoleObj.set("name", position.get("rolename"));
        } else {
            workRoleObj.set("name", position.get("name"));
        }
        // The same constant is written into all three type fields.
        workRoleObj.set("rolesourcetype", WorkRolesConstants.ROLETYPE_CHARGE);
        workRoleObj.set("teamtype", WorkRolesConstants.ROLETYPE_CHARGE);
        workRoleObj.set("orgtype", WorkRolesConstants.ROLETYPE_CHARGE);

        // Set on both branches, so a loaded role also takes the position's admin org.
        workRoleObj.set("adminorg", position.get("adminorg"));
        workRoleObj.set("description", position.get("roledescription"));
        workRoleObj.set("roletype", position.get("roletype"));
        workRoleObj.set("mainpeoincharge", position.get("mainpeoincharge"));
        workRoleObj.set("parentrole", position.getDynamicObject("parentrole"));

        // Each call assigns a newly generated id from ORM.genLongId for the work-role entity, on
        // both branches.
        Long workRoleId = createId(getModelInfo().getWorkRolesModel().getWorkRolesPageNumber());
        workRoleObj.set("id", workRoleId);
        Long positionId;
        if (null == (position.get("id"))) {
            positionId = createId(getModelInfo().getBillEntityNumber());
        } else {
            positionId = position.getLong("id");
            position.set("id", positionId);
        }


        // Links the role to the position object itself; getWorkRoleByPosition later finds roles by
        // position.id.
        workRoleObj.set("position", position);
        return workRoleObj;

    }

    /**
     * 判断启用的岗位对应的主负责人工作角色是否会替代同组织下已有的主负责人角色，如会则提示交互
     */
    private DynamicObject[] judgeEnableWorkRoles(List<ExtendedDataEntity> positions) {

        // Used only by comfirmAndSave, which receives it as a parameter.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getModelInfo().getWorkRolesModel()
                .getWorkRolesPageNumber());
        //同组织下已有主负责人角色的岗位
        DynamicObject[] errorPositions = new DynamicObject[positions.size()];
        //将被替代的原主负责人角色
        DynamicObject[] mainRoles = new DynamicObject[positions.size()];
        //可直接启用的岗位
        DynamicObject[] successPositions = new DynamicObject[positions.size()];
        //所有岗位集合
        DynamicObject[] allPositions = new DynamicObject[positions.size()];

        //可直接启用的岗位对应的工作角色
        DynamicObject[] successRoles = new DynamicObject[positions.size()];
        //所有岗位对应工作角色
        DynamicObject[] allRoles = new DynamicObject[positions.size()];

        //同组织下已有主负责人角色的岗位个数
        int errorCunt = 0;
        //可直接启用的岗位个数
        int successCunt = 0;
        //可直接启用的工作角色个数
        int successRoleCunt = 0;
        //已查到工作角色的岗位个数
        int allCunt = 0;

        // Example: A has no role, B conflicts, C has an ordinary role. This gives allPositions
        // [A,B,C], successPositions [A,C,null], errorPositions [B,null,null] and errorCunt 1.
        for (ExtendedDataEntity positionData : positions) {
            DynamicObject position = positionData.getDataEntity();
            // Each earlier position went to either successPositions or errorPositions, so the sum
            // of their counts is this position's own slot.
            allPositions[successCunt + errorCunt] = position;
            // Two queries per position: the role id from the position, then the role with the few
            // fields that getRoleById selects.
            Long roleId = this.getRoleIdByPositionID(position.getLong("id"));
            DynamicObject workRole = this.getRoleById(roleId);
            if (workRole == null) {
                //未查到工作角色，不做任何操作
                successPositions[successCunt++] = position;
            } else {
                // The loaded role is marked with enable "1" and collected in allRoles; neither
                // array of roles is saved in this method.
                workRole.set("enable", "1");
                allRoles[allCunt++] = workRole;

                boolean mainCharge = workRole.getBoolean("mainpeoincharge");
                String roleType = workRole.getString("roletype.id");
                // Only roles whose role type id is the string "1010" and whose main-charge flag is
                // set look for another main-charge role in the same admin org.
                if (HRStringUtils.equals(roleType, "1010") && mainCharge) {
                    DynamicObject mainChargeRole = WorkRoleServiceHelper.getMainChargeRoleByRoleId(workRole.getLong("id"), workRole.getLong("adminorg.id"), getModelInfo().getWorkRolesModel().getWorkRolesPageNumber());

                    if (mainChargeRole != null) {
                        //同一组织下已有主负责人角色，确认后取消其主负责
                        mainChargeRole.set("mainpeoincharge", Boolean.FALSE);
                        // mainRoles and errorPositions share the index errorCunt, so each
                        // conflicting position sits beside the role it would replace.
                        mainRoles[errorCunt] = mainChargeRole;
                        errorPositions[errorCunt++] = position;
                    } else {
                        //该组织下没有其他主负责人角色
                        successRoles[successRoleCunt++] = workRole;
                        successPositions[successCunt++] = position;
                    }

                } else {
                    //不是主负责的角色，直接保存
                    successRoles[successRoleCunt++] = workRole;
                    successPositions[successCunt++] = position;
                }
            }

        }
        // successPositions has trailing null slots when some positions conflict; comfirmAndSave
        // strips them before returning it.
        return comfirmAndSave(serviceHelper, mainRoles, successPositions, allPositions, errorCunt);

    }


    /**
     * 交互提示并更新工作角色
     */
    private DynamicObject[] comfirmAndSave(HRBaseServiceHelper serviceHelper, DynamicObject[] mainRoles, DynamicObject[] successPositions, DynamicObject[] allPositions, int errorCunt) {
        // Drops the empty slots, leaving only the roles that would lose main charge.
        DynamicObject[] roles = Arrays.stream(mainRoles).filter(Objects::nonNull).toArray(DynamicObject[]::new);

        // Without a conflict every position goes ahead. On the first pass showInteractionMessage
        // throws, so the branches below run only once an answer is recorded.
        if (errorCunt != 0) {
            boolean result = showInteractionMessage(roles);
            if (result) {
                // On Yes the old roles, with their main-charge flag already cleared, are written
                // with code "3" and the whole batch proceeds.
                WorkRoleServiceHelper.saveWorkRolesHisComm("3", getModelInfo().getWorkRolesModel(), roles);
                return allPositions;

            } else {
                // On No only the non-conflicting positions remain; in the earlier example that is
                // [A, C].
                return Arrays.stream(successPositions).filter(Objects::nonNull).toArray(DynamicObject[]::new);
            }

        } else {
            return allPositions;
        }
    }

    /**
     * 判断保存的主负责人角色是否会替代同组织下已有的主负责人角色，如会则提示将被替换的角色
     */
    private boolean judjementMainChargeBeforeSave(List<ExtendedDataEntity> positions) {
        boolean result = true;
        for (ExtendedDataEntity positionData : positions) {
            DynamicObject position = positionData.getDataEntity();
            // Reads the role from the position's own workrole field, while the type, flag and
            // enable state are read from the position itself.
            DynamicObject workRole = position.getDynamicObject("workrole");
            if (workRole == null) {
                // A position without a role has nothing to conflict; the rest of the batch is
                // still checked.
                continue;
            }
            Long workRoleId = workRole.getLong("id");
            boolean mainCharge = position.getBoolean("mainpeoincharge");
            String enable = position.getString("enable");
            Long roleTypeId = position.getLong("roletype.id");

            // Checks only positions of the charge role type that are flagged main charge and whose
            // enable is "1".
            if (WorkRolesConstants.ROLETYPE_CHARGE.equals(roleTypeId) && mainCharge && HRStringUtils.equals(enable, "1")) {
                DynamicObject mainChargeRole = WorkRoleServiceHelper.getMainChargeRoleByRoleId(workRoleId, workRole.getLong("adminorg.id"), getModelInfo().getWorkRolesModel().getWorkRolesPageNumber());
                // result is passed through and only changes where a conflict exists. Every prompt
                // uses INTERACTION_SPONORE, so on the answered call each conflict reads the same
                // answer.
                result = comfirmAndSaveMainChargeRole(position.getDate("effdt"), result, workRoleId, mainChargeRole);
            }
        }
        return result;
    }

    /**
     * 交互提示并更新工作角色
     */
    private boolean comfirmAndSaveMainChargeRole(Date date, boolean result, Long workRoleId, DynamicObject mainChargeRole) {
        // A conflict needs another role: when the main-charge role found is this same role,
        // nothing is asked and result is returned unchanged.
        if (mainChargeRole != null && workRoleId.longValue() != mainChargeRole.getLong("id")) {
            result = showInteractionMessage(new DynamicObject[]{mainChargeRole});
            if (result) {
                //原主负责人角色自生效日期起不再是主负责人
                mainChargeRole.set("startdate", date);
                mainChargeRole.set("mainpeoincharge", Boolean.FALSE);

                WorkRoleServiceHelper.saveWorkRolesHisComm("3", getModelInfo().getWorkRolesModel(), new DynamicObject[]{mainChargeRole});
            }
        }
        return result;
    }

    /**
     * 与用户交互，判断是否继续操作
     */
    private boolean showInteractionMessage(DynamicObject[] mainChargeRoles) {

        String confirmResultString = this.getOption().getVariableValue("interactionconfirmresult", "");
        //读取已记住的确认结果
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
        if (confirmResult.getResults().containsKey(INTERACTION_SPONORE)) {
            String result = confirmResult.getResults().get(INTERACTION_SPONORE);

            // Any value other than "Yes" counts as a refusal.
            if ("Yes".equals(result)) {
                return true;
            } else {
                return false;
            }
        } else {

            InteractionContext interactionContext = new InteractionContext();

            StringBuilder message = new StringBuilder();
            // Adds one sentence per replaced role; with two roles the warning names both, one
            // after the other.
            for (DynamicObject mainChargeRole : mainChargeRoles) {
                //防止主负责人角色为null
                if (mainChargeRole != null) {
                    message.append(String.format(ResManager.loadKDString("你正在操作的角色会替代【%s】成为该组织的主负责人角色", "PositionSaveOp_3", "hrmp-hbos-opplugin",
                            new Object[0]), mainChargeRole.getString("name")));
                }
            }

            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setMessage(message.toString());
            errorInfo.setLevel(ErrorLevel.Warning);
            interactionContext.addOperateInfo(errorInfo);
            // Throwing ends the current call with a warning-level interaction, so the method
            // returns a value only when an answer is already recorded.
            throw new KDInteractionException(INTERACTION_SPONORE, interactionContext);
        }

    }

    /**
     * 根据角色id，查出角色，带上是否主负责人，是否启用，roletype
     */
    private DynamicObject getRoleById(Long roleId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroles");
        // Selects only the fields the enable check reads; roletype is included so that roletype.id
        // can be read from the result.
        String selectFields = "adminorg.id, enable, mainpeoincharge, roletype";
        return serviceHelper.queryOne(selectFields, roleId);
    }

    /**
     * 根据岗位id，查出岗位对应的工作角色id
     */
    private Long getRoleIdByPositionID(Long positionId) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(getModelInfo().getBillEntityNumber());
        // Loads only the workrole field of the stored position, and its id is returned.
        DynamicObject position = serviceHelper.queryOne("workrole", positionId);
        return position.getLong("workrole.id");
    }

    private static Long createId(String pageValue) {
        // Asks the ORM for a new long id for the given entity number; used for both role and
        // position ids.
        return ORM.create().genLongId(pageValue);
    }

    /**
     * 判断生效时间是否已存在
     */
    private boolean judgeEffdate(List<ExtendedDataEntity> positions, String operationKey) {
        // Stays true unless a change prompt is declined, so save never fails here.
        boolean isRevise = true;
        try {
            for (ExtendedDataEntity positionData : positions) {
                DynamicObject position = positionData.getDataEntity();
                Date effectDate = position.getDate("effdt");
                Object pkId = position.get("id");
                DynamicObject positionHisDy = null;
                // History is looked up only when the position has both an effective date and an
                // id.
                if ((null != effectDate) && (null != pkId)) {
                    positionHisDy = PositionServiceHelper.queryPositionHisByEffectTime(effectDate, pkId, getModelInfo());
                }
                if (null != positionHisDy) {
                    // Marks the option as a revision of an existing history record whenever a
                    // match is found, before either branch returns.
                    this.getOption().setVariableValue("isRevise", "1");
                    if ("save".equals(operationKey)) {
                        // On save a match only sets the flag and returns at once, so later
                        // positions in the batch are not looked up.
                        return isRevise;
                    }
                    // On dochange each match consults showMessage; on the answered call every
                    // match reads the same remembered answer.
                    isRevise = showMessage();
                }
            }
            return isRevise;
        } catch (ParseException e) {
            // A ParseException from the lookup is logged and the current value is returned, so the
            // operation is not cancelled by it.
            LOGGER.error(e);
        }
        return isRevise;
    }

    /**
     * 提示信息
     */
    private boolean showMessage() {

        String confirmResultString = this.getOption().getVariableValue("interactionconfirmresult", "");
        InteractionConfirmResult confirmResult = InteractionConfirmResult.fromJsonString(confirmResultString);
        // Same remember-or-ask pattern as showInteractionMessage, but under its own key, so this
        // prompt and the main-charge prompt can each be answered once.
        if (confirmResult.getResults().containsKey(INTERACTION_SPONORE2)) {
            String result = confirmResult.getResults().get(INTERACTION_SPONORE2);

            if ("Yes".equals(result)) {
                return true;
            } else {
                return false;
            }
        } else {

            InteractionContext interactionContext = new InteractionContext();

            OperateErrorInfo errorInfo = new OperateErrorInfo();
            errorInfo.setMessage(
                    ResManager.loadKDString("当前变更生效日期存在变更记录, 继续操作将覆盖历史记录数据", "PositionSaveOp_2", "hrmp-hbos-opplugin",
                            new Object[0]));
            errorInfo.setLevel(ErrorLevel.Warning);
            interactionContext.addOperateInfo(errorInfo);
            // Thrown when no answer is recorded yet; the warning says that going ahead will
            // overwrite the history record for that effective date.
            throw new KDInteractionException(INTERACTION_SPONORE2, interactionContext);
        }
    }
}
