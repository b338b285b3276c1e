/*
 * Validates work-role rows for the save, dovalidate, savechange, enable and disable operations,
 * adding an error message to each failing row and clearing its bill number. validate chooses the
 * checks for the current operation key, then runs three more checks on every call whatever the
 * key: the role-source check, the pending-change check and the moved-role check. Most checks first
 * collect ids from all rows, run one batched query, and then match the results back to rows by
 * role or organization id.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbos.business.service.PersonRoleRelServiceHelper;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.business.service.his.WorkRolesHisService;
import kd.hrmp.hbos.common.model.WorkRolesPageInfoModel;

/**
 * Holds the page-info model that names the organization forms and the history entity these checks
 * query.
 */
public class WorkRolesEnableValidator extends HRDataBaseValidator {

    private static Log LOGGER = LogFactory.getLog(WorkRolesEnableValidator.class);

    /**
     * Supplies the form ids for organization lookups and the history entity type id for
     * pending-version queries.
     */
    private WorkRolesPageInfoModel workRolesPageInfoModel;

    public WorkRolesEnableValidator(WorkRolesPageInfoModel workRolesPageInfoModel) {
        this.workRolesPageInfoModel = workRolesPageInfoModel;
    }

    /**
     * Falls back to the model from WorkRoleServiceHelper.getDefaultModel() when no model is passed
     * in.
     */
    public WorkRolesEnableValidator() {
        this(WorkRoleServiceHelper.getDefaultModel());
    }

    @Override
    public void validate() {
        // The base validation runs before any of this class's checks.
        super.validate();
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = this.getOperateKey();
        // Operation keys that match none of these branches get no operation-specific check, only
        // the three common checks below.
        if (HRStringUtils.equals(operationKey, "save") || HRStringUtils.equals(operationKey, "dovalidate") || HRStringUtils.equals(operationKey, "savechange")) {
            startdateChecker(dataEntities);
            checkMainChargeAndEnable(datas);
        } else if (HRStringUtils.equals(operationKey, "enable")) {
            isCanEnable(datas);
        } else if (HRStringUtils.equals(operationKey, "disable")) {
            isCanDisable(datas);
        }

        // These three checks run for every operation key, including enable and disable.
        checkIsPosition(datas);
        checkSEDataHisExists(datas);
        checkModifyRecordExists(datas);
    }

    /**
     * Checks each row's startdate against its organization's start date and against today,
     * resolving organization records per org type.
     */
    private void startdateChecker(ExtendedDataEntity[] dataEntities) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
        // Groups rows by orgtype.id so each group is queried against its own form; for example,
        // rows with types 1020, 1020 and 1010 make two groups, and the 1010 group falls to the
        // admin org form.
        Map<Long,List<DynamicObject>> groupbyOrgType = Arrays.stream(dataEntities).map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.groupingBy(workRole->workRole.getLong("orgtype.id")));
        Map<Long,DynamicObject> adminOrgs = Maps.newHashMapWithExpectedSize(dataEntities.length);
        String orgEntityNumber = "";
        for (Map.Entry<Long,List<DynamicObject>> entry:groupbyOrgType.entrySet()){
            Long orgType = entry.getKey();
            // The type id is compared as a string: 1020 uses the project team query page number,
            // 1030 the virtual team form id, and any other value the admin org form id.
            if ("1020".equals(orgType.toString())){
                orgEntityNumber = this.workRolesPageInfoModel.getProjectTeamQueryPageNumber();
            } else if ("1030".equals(orgType.toString())){
                orgEntityNumber = this.workRolesPageInfoModel.getVirtualTeamBillFormId();
            } else {
                orgEntityNumber = this.workRolesPageInfoModel.getAdminOrgBillFormId();
            }
            Set<Long> adminOrgIds = entry.getValue().stream().map(workRole->workRole.getLong("adminorg.id")).collect(Collectors.toSet());
            Map<Long,DynamicObject> adminOrgsEnable = getAdminOrgsEnable(adminOrgIds,orgEntityNumber);
            // getAdminOrgsEnable returns null when the query finds nothing, so this guard keeps
            // putAll from being called with null.
            if (adminOrgsEnable!=null)
                adminOrgs.putAll(adminOrgsEnable);
        }
        Arrays.stream(dataEntities).forEach(dataEntity->{
            DynamicObject workRole = dataEntity.getDataEntity();
            // The start date on the row's adminorg reference wins; the queried org's
            // establishmentdate is used only when it is null, and a fixed fallback date is used
            // only when the org was not found either.
            Date orgStratDate = workRole.getDate("adminorg.startdate");
            if (orgStratDate==null) {
                DynamicObject org = adminOrgs.get(workRole.getLong("adminorg.id"));
                if (org != null) {
                    orgStratDate = org.getDate("establishmentdate");
                } else {
                    try {
                        orgStratDate= format.parse("1990/01/01");
                    } catch (Exception e){
                        // If parsing fails, orgStratDate stays null and is still passed to the
                        // date checks below.
                        LOGGER.error(e);
                    }
                }
            }
            Date startDate = workRole.getDate("startdate");
            // Flags a start date earlier than the organization date or later than the current
            // date, which matches the range stated in the messages.
            if (HRDateTimeUtils.dayBefore(startDate,orgStratDate)
                    ||HRDateTimeUtils.dayAfter(startDate,new Date())) {
                String enable = workRole.getString("enable");
                // An enable value of "2" selects the effective-date message; any other value
                // selects the change-effective-date wording. Both messages show the organization
                // date.
                if (HRStringUtils.equals(enable,"2")) {
                    dataEntity.setBillNo(null);
                    this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("生效日期应不早于所属组织团队成立日期「%s」，且不晚于当前日期","WorkRolesEnableValidator_8",
                            "hrmp-hbos-opplugin", new Object[0]), format.format(orgStratDate)));
                } else {
                    dataEntity.setBillNo(null);
                    this.addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更生效日期应不早于所属组织团队成立日期「%s」，且不晚于当前日期","WorkRolesEnableValidator_9",
                            "hrmp-hbos-opplugin", new Object[0]), format.format(orgStratDate)));
                }
            }
        });
    }

    /**
     * Fails every row whose rolesourcetype.id string equals "1010", whatever the operation.
     */
    private void checkIsPosition(ExtendedDataEntity[] datas) {
        for (ExtendedDataEntity data : datas) {
            DynamicObject workRole = data.getDataEntity();
            if ("1010".equals(workRole.getString("rolesourcetype.id"))) {
                data.setBillNo(null);
                this.addFatalErrorMessage(data, workRole.getString("number") + ResManager.loadKDString("：不能操作关联岗位的工作角色", "WorkRolesEnableValidator_7", "hrmp-hbos-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Checks that no other role under the same organization has the same name, either stored or
     * pending, and that an enabled main-charge role keeps its main-charge flag.
     */
    private void checkMainChargeAndEnable(ExtendedDataEntity[] datas) {
        List<Long> orgIds = Lists.newArrayListWithCapacity(16);
        List<Long> roleIds = Lists.newArrayListWithCapacity(datas.length);

        for (ExtendedDataEntity data : datas) {
            DynamicObject workRole = data.getDataEntity();
            // The org id is read through HistoryEntityUtils here and for the loaded roles, so the
            // grouping keys and lookup keys are extracted the same way.
            Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(workRole, "adminorg");
            Long roleId = workRole.getLong("id");
            orgIds.add(orgId);
            roleIds.add(roleId);
        }

        // A single query loads every role under the listed orgs, grouped by org id. The second
        // query loads the stored versions of the rows being checked, keyed by role id.
        Map<Long, List<DynamicObject>> rolesByOrg = Arrays.stream(WorkRoleServiceHelper.getAllRoleByOrgIds(orgIds))
                .collect(Collectors.groupingBy(role -> HistoryEntityUtils.getDynamicObjectFieldId(role, "adminorg")));
        Map<Long, DynamicObject> roleInfos = Arrays.stream(WorkRoleServiceHelper.getRoleByRoleIds(roleIds))
                .collect(Collectors.toMap(role -> role.getLong("id"), role -> role));

        for (ExtendedDataEntity data : datas) {
            DynamicObject workRole = data.getDataEntity();

            Long roleId = workRole.getLong("id");
            String name = workRole.getString("name");
            Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(workRole, "adminorg");
            boolean isRepeat = false;

            List<DynamicObject> roles = rolesByOrg.get(orgId);
            if (!CollectionUtils.isEmpty(roles)) {
                for (DynamicObject role : roles) {
                    String roleName = role.getString("name");
                    Long id = role.getLong("id");
                    // Skips roles with a different name and the row's own stored role. For
                    // example, row id 5 named "A" in org 9, with stored roles (5,"A") and (7,"A"):
                    // id 5 is skipped, id 7 matches, the error is added, and the loop breaks.
                    if (!HRStringUtils.equals(roleName, name) || id.equals(roleId))
                        continue;
                    data.setBillNo(null);
                    this.addFatalErrorMessage(data, ResManager.loadKDString("当前行政组织下已存在相同名称的工作角色，请修改","WorkRolesEnableValidator_0",
                            "hrmp-hbos-opplugin", new Object[0]));
                    isRepeat = true;
                    break;
                }
            }

            // The pending-version check runs only when no stored duplicate was found, so each row
            // gets at most one name error.
            if (!isRepeat && this.validateHisNameByOrg(name, orgId, roleId)) {
                data.setBillNo(null);
                this.addFatalErrorMessage(data, ResManager.loadKDString("当前行政组织下已存在相同名称的待生效工作角色，请修改","WorkRolesEnableValidator_1",
                        "hrmp-hbos-opplugin", new Object[0]));
            }

            // Rows with a null or zero id have no stored version, so the main-charge check is
            // skipped for them.
            if (roleId == null || roleId.longValue() == 0L)
                continue;
            DynamicObject role = roleInfos.get(roleId);
            if (role == null) continue;
            boolean mainCharge = role.getBoolean("mainpeoincharge");
            String enable = role.getString("enable");

            // Blocks clearing mainpeoincharge when the stored role has it set and enable is "1".
            // This error uses addErrorMessage, not the addFatalErrorMessage used everywhere else.
            if (mainCharge && HRStringUtils.equals(enable, "1") && !workRole.getBoolean("mainpeoincharge")) {
                data.setBillNo(null);
                this.addErrorMessage(data, ResManager.loadKDString("启用中的主负责人角色不可更改为非主负责人", "WorkRolesEnableValidator_10",
                        "hrmp-hbos-opplugin", new Object[0]));
            }
        }

    }

    /**
     * Blocks enabling a role whose organization is not in an enabled state, resolving
     * organizations per org type in the same way as startdateChecker.
     */
    private void isCanEnable(ExtendedDataEntity[] datas) {
        Map<Long,List<DynamicObject>> groupbyOrgType = Arrays.stream(datas).map(ExtendedDataEntity::getDataEntity)
                .collect(Collectors.groupingBy(workRole->workRole.getLong("orgtype.id")));
        Map<Long,DynamicObject> adminOrgs = Maps.newHashMapWithExpectedSize(datas.length);
        String orgEntityNumber = "";
        for (Map.Entry<Long,List<DynamicObject>> entry:groupbyOrgType.entrySet()){
            Long orgType = entry.getKey();
            if ("1020".equals(orgType.toString())){
                orgEntityNumber = this.workRolesPageInfoModel.getProjectTeamQueryPageNumber();
           } else if ("1030".equals(orgType.toString())){
                orgEntityNumber = this.workRolesPageInfoModel.getVirtualTeamBillFormId();
            } else {
                orgEntityNumber = this.workRolesPageInfoModel.getAdminOrgBillFormId();
            }
            Set<Long> adminOrgIds = entry.getValue().stream().map(workRole->workRole.getLong("adminorg.id")).collect(Collectors.toSet());
            Map<Long,DynamicObject> adminOrgsEnable = getAdminOrgsEnable(adminOrgIds,orgEntityNumber);
            if (adminOrgsEnable!=null)
                adminOrgs.putAll(adminOrgsEnable);
        }
        for (ExtendedDataEntity data : datas) {
            DynamicObject workRole = data.getDataEntity();
            // Defaults to "2" so that a role whose organization was not found gets the same error
            // as one whose organization has enable "2".
            String enable = "2";
            DynamicObject org = adminOrgs.get(workRole.getLong("adminorg.id"));
            if (org != null) {
                enable = org.getString("enable");
            }
           // The values "0" and "2" each add a fatal error with its own message; any other enable
           // value passes.
           if (HRStringUtils.equals(enable, "0")) {
               data.setBillNo(null);
               this.addFatalErrorMessage(data, workRole.getString("number") + ResManager.loadKDString(": 工作角色所属行政组织已禁用，所选角色不可启用", "WorkRolesEnableValidator_2", "hrmp-hbos-opplugin", new Object[0]));
           } else if (HRStringUtils.equals(enable, "2")) {
                data.setBillNo(null);
                this.addFatalErrorMessage(data, workRole.getString("number") + ResManager.loadKDString(": 工作角色所属行政组织未启用，所选角色不可启用", "WorkRolesEnableValidator_4", "hrmp-hbos-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Blocks disabling a role that still has people attached, using one batched lookup of people
     * by role id.
     */
    private void isCanDisable(ExtendedDataEntity[] datas) {
        List<Long> roleIds = Arrays.stream(datas).map(data->data.getDataEntity().getLong("id")).collect(Collectors.toList());
        Map<Long,List<DynamicObject>> personIdsByRoleId = PersonRoleRelServiceHelper.getPersonIdsByRoleId(roleIds);
        for (ExtendedDataEntity data : datas) {
            DynamicObject workRole = data.getDataEntity();
            Long roleId = workRole.getLong("id");
            // Rows with no map entry or an empty list pass.
            List<DynamicObject> persons = personIdsByRoleId.get(roleId);
            if (!CollectionUtils.isEmpty(persons)) {
                data.setBillNo(null);
                this.addFatalErrorMessage(data, workRole.getString("number") + ResManager.loadKDString(": 工作角色下有生效中的人员，所选角色不能禁用", "WorkRolesEnableValidator_3", "hrmp-hbos-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Queries the given form for id, enable and establishmentdate of the listed ids and returns
     * them keyed by id, or null when nothing is found.
     */
    private Map<Long,DynamicObject> getAdminOrgsEnable(Set<Long> adminOrgIds,String orgEntityNumber) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(orgEntityNumber);
        QFilter idFilter = new QFilter("id", "in", adminOrgIds);
        DynamicObject[] orgs = serviceHelper.query("id,enable,establishmentdate",new QFilter[]{idFilter});
        if (orgs != null && orgs.length > 0) {
            return Arrays.stream(orgs).collect(Collectors.toMap(org->org.getLong("id"),org->org));
        }
        return null;
    }

    /**
     * Returns true when the history entity has a row with datastatus "0", the same name and the
     * same adminorg whose bo is a different role. For example, name "A", org 9, role 5: a pending
     * row with bo 7 gives true, but one with bo 5 does not.
     */
    private boolean validateHisNameByOrg(String name, Long orgId, Long roleId) {
        HRBaseServiceHelper hisServiceHelper = new HRBaseServiceHelper(this.workRolesPageInfoModel.getHisEntityTypeId());
        QFilter scheduleEffectFilter = new QFilter("datastatus", "=", "0");
        QFilter nameFilter = new QFilter("name", "=", name);
        QFilter orgFilter = new QFilter("adminorg", "=", orgId);
        DynamicObjectCollection scheDyColl = hisServiceHelper.queryOriginalCollection("bo", new QFilter[]{scheduleEffectFilter, nameFilter, orgFilter});
        if (scheDyColl != null && scheDyColl.size() > 0) {
            for (DynamicObject pendingVersion : scheDyColl) {
                // Skips the role's own pending version, so a role is not reported as a duplicate
                // of itself.
                if (pendingVersion.getLong("bo") != roleId.longValue()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Fails rows whose role already has a pending version returned by
     * WorkRolesHisService.getSEDataHis.
     */
    private void checkSEDataHisExists(ExtendedDataEntity[] datas) {
        List<Long> roleIds = Lists.newArrayListWithCapacity(datas.length);
        Map<Long, ExtendedDataEntity> dataMap = new HashMap<>(datas.length);

        for (ExtendedDataEntity data : datas) {
            DynamicObject workRole = data.getDataEntity();
            Long roleId = workRole.getLong("id");
            // Only rows with a startdate are queried, but every row is put into dataMap for the
            // lookup below.
            if (workRole.getDate("startdate") != null) {
                roleIds.add(roleId);
            }
            dataMap.put(roleId, data);
        }
        if (roleIds.size() > 0) {
            DynamicObject[] seDataHis = WorkRolesHisService.getSEDataHis(roleIds, this.workRolesPageInfoModel.getHisEntityTypeId());
            if (seDataHis != null && seDataHis.length > 0) {
                for (DynamicObject pendingVersion : seDataHis) {
                    // Rows are matched by the version's bo value. One error is added per pending
                    // version, and the message shows that version's start date.
                    ExtendedDataEntity data = dataMap.get(pendingVersion.get("bo"));
                    data.setBillNo(null);
                    this.addFatalErrorMessage(data, String.format(ResManager.loadKDString("%s已有待生效的变更，不能再进行新的变更", "WorkRolesEnableValidator_5", "hrmp-hbos-opplugin", new Object[0]),
                            HRDateTimeUtils.formatDate(pendingVersion.getDate("startdate"))));
                }
            }
        }
    }

    /**
     * Fails rows whose role appears as oldrole in a hbos_workrolesrefred record that names a new
     * role.
     */
    private void checkModifyRecordExists(ExtendedDataEntity[] datas) {
        List<Long> roleIds = Lists.newArrayListWithCapacity(datas.length);
        Map<Long, ExtendedDataEntity> dataMap = new HashMap<>(datas.length);

        for (ExtendedDataEntity data : datas) {
            DynamicObject workRole = data.getDataEntity();
            Long roleId = workRole.getLong("id");
            roleIds.add(roleId);
            dataMap.put(roleId, data);
        }

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workrolesrefred");
        QFilter roleFilter = new QFilter("oldrole", "in", roleIds);
        // One query covers every row's id. Records without a newrole are ignored in the loop
        // below.
        DynamicObject[] records = serviceHelper.query("oldrole,newrole,startdate", new QFilter[]{roleFilter});
        if (records != null && records.length > 0) {
            for (DynamicObject record : records) {
                DynamicObject role = record.getDynamicObject("newrole");
                // The message names the old role's number and the new role's adminorg name.
                if (role != null) {
                    ExtendedDataEntity data = dataMap.get(record.get("oldrole.id"));
                    data.setBillNo(null);
                    this.addFatalErrorMessage(data, String.format(ResManager.loadKDString(
                            "%s：角色已被移动到组织团队【%s】，当前记录不能再进行操作", "WorkRolesEnableValidator_6", "hrmp-hbos-opplugin", new Object[0]), record.getString("oldrole.number"), role.getString("adminorg.name")));
                }
            }
        }
    }
}
