/*
 * Runs the position checks that match each operation key, attaching messages to the data entities
 * of the batch. Enabling needs the owning admin org and the parent position to be enabled. If the
 * parent is not enabled, the chain of parent positions in the same batch is walked through maps
 * that one pass fills and a second pass reads. Save, revise and dochange check dates against the
 * admin org's establishment date, the role name, role type and main-person-in-charge rules, and
 * any pending history version. Submit requires a filled work role, and disable protects enabled
 * main-person-in-charge roles. The injected model supplies the bill and history entity numbers
 * used in queries.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.AdminOrgBusinesServiceHelper;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

public class PositionSaveOpValidator extends AbstractValidator {
    private static Log LOG = LogFactory.getLog(PositionSaveOpValidator.class);
    /**
     * Source of the entity numbers queried here: getBillEntityNumber in enableChecker and
     * getHisEntityNumber in isOtherToBeEffectData.
     */
    private PositionPageInfoModel model;

    public PositionSaveOpValidator(PositionPageInfoModel modelInfo) {
        this.model = modelInfo;
    }

    public void validate() {
        String operationKey = this.getOperateKey();
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Keys not listed fall to default, so those operations pass with no checks.
        switch (operationKey) {
            case "enable":
                this.enableChecker(dataEntities);
                break;
            case "dochange":
                this.effdtChecker(dataEntities);
                this.checkIsExistToEffect(dataEntities);
                break;
            case "save":
            case "revise":
                this.checkIsExistToEffect(dataEntities);
                break;
            case "submit":
                for (ExtendedDataEntity entity : dataEntities) {
                    DynamicObject positionDy = entity.getDataEntity();
                    boolean isSuccess = this.checkWorkRoleMustInput(positionDy);
                    if (!isSuccess) {
                        // Submit uses the non-fatal addErrorMessage, unlike the other branches,
                        // which add fatal errors.
                        this.addErrorMessage(entity, ResManager.loadKDString("有内容未按要求填写", "PositionSaveOpValidator_9", "hrmp-hbos-opplugin", new Object[0]));
                    }
                }
                break;
            case "disable":
                this.isCanDisable(dataEntities);
                break;
            default:
                break;
        }

    }

    /**
     * Only for dochange: rejects an effective date before the position's establishment day or
     * after the current time. Records without an establishment date are skipped.
     */
    private void effdtChecker(ExtendedDataEntity[] dataEntities) {
        Arrays.stream(dataEntities).forEach((dataEntity) -> {
            DynamicObject position = dataEntity.getDataEntity();
            Date establishmentDate = position.getDate("establishmentdate");
            if (establishmentDate != null) {
                SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");

                try {
                    String establishmentDateString = format.format(establishmentDate);
                    // The format/parse round trip with a day-only pattern drops the time of day,
                    // so a time on the establishment day gives midnight of that day; if parsing
                    // fails the original date with its time is kept and only logged.
                    establishmentDate = format.parse(establishmentDateString);
                } catch (ParseException e) {
                    LOG.error(e);
                }

                Date effdt = position.getDate("effdt");
                // The error is raised only when both dates are present.
                if (establishmentDate != null && effdt != null && (HRDateTimeUtils.dayBefore(effdt, establishmentDate) || HRDateTimeUtils.dayAfter(effdt, new Date()))) {
                    this.addErrorMessage(dataEntity, String.format(ResManager.loadKDString("变更生效日期应不早于设立日期「%s」，且不晚于当前日期", "PositionSaveOpValidator_11", "hrmp-hbos-opplugin", new Object[0]), format.format(establishmentDate)));
                }

            }
        });
    }

    /**
     * Runs checkSaveData on every entity, then finds positions that already have a pending history
     * version. Only entities with an effective date take part in the pending-version query.
     */
    private void checkIsExistToEffect(ExtendedDataEntity[] dataEntities) {
        List<Long> positionIds = Lists.newArrayListWithCapacity(dataEntities.length);
        // Keyed by position id; new records whose ids are equal (for example 0) overwrite each
        // other here, so the last one wins.
        Map<Long, ExtendedDataEntity> dataMap = new HashMap<>(dataEntities.length);

        for (ExtendedDataEntity data : dataEntities) {
            this.checkSaveData(data);
            DynamicObject position = data.getDataEntity();
            Long positionId = position.getLong("id");
            if (position.getDate("effdt") != null) {
                positionIds.add(positionId);
            }

            dataMap.put(positionId, data);
        }

        // No history query is made when no entity carries an effective date.
        if (positionIds.size() > 0) {
            DynamicObject[] seDataHis = this.isOtherToBeEffectData(positionIds);
            if (seDataHis != null && seDataHis.length > 0) {
                for (DynamicObject pendingVersion : seDataHis) {
                    // One message is added per pending history row, so a position with two pending
                    // rows gets two messages; the text shows each row's bsed date.
                    ExtendedDataEntity data = dataMap.get(pendingVersion.get("bo"));
                    Date effectDate = pendingVersion.getDate("bsed");
                    String msg = String.format(ResManager.loadKDString("%s已有待生效的变更，不能再进行新的变更", "PositionSaveOpValidator_8", "hrmp-hbos-opplugin", new Object[0]), HRDateTimeUtils.format(effectDate, "yyyy-MM-dd"));
                    this.addFatalErrorMessage(data, msg);
                }
            }
        }

    }

    /**
     * Order of checks: main-person-in-charge rule, dates against the admin org's establishment
     * date, role name and type presence, then duplicate role name. Each failure adds a fatal error
     * and clears the bill number.
     */
    private void checkSaveData(ExtendedDataEntity dataEntity) {
        DynamicObject position = dataEntity.getDataEntity();
        this.checkMainChargeAndEnable(dataEntity);
        // Assumes adminorg is filled; there is no null check before getLong.
        long adminOrgId = position.getDynamicObject("adminorg").getLong("id");
        // A missing org establishment date becomes the fixed fallback date in format(), so the
        // comparisons below always have a value.
        Date orgCreateDate = this.format(AdminOrgBusinesServiceHelper.getEstablishmentDate(adminOrgId));
        Date positionCreateDate = position.getDate("establishmentdate");
        // The user's preferred date format is used only for the date shown in the messages.
        String dateFormat = InteServiceHelper.getDateFormat(RequestContext.get().getUserId());
        String orgCreateDateText = HRDateTimeUtils.format(orgCreateDate, dateFormat);
        Date effdt = position.getDate("effdt");
        if (null != positionCreateDate && HRDateTimeUtils.dayBefore(positionCreateDate, orgCreateDate)) {
            String errorMsg = String.format(ResManager.loadKDString("岗位设立日期请选择行政组织成立日期%s之后的日期", "PositionSaveOpValidator_6", "hrmp-hbos-opplugin", new Object[0]), orgCreateDateText);
            dataEntity.setBillNo("");
            this.addFatalErrorMessage(dataEntity, errorMsg);
        } else if (null != effdt && HRDateTimeUtils.dayBefore(position.getDate("effdt"), orgCreateDate)) {
            String errorMsg = String.format(ResManager.loadKDString("岗位生效日期请选择行政组织成立日期%s之后的日期", "PositionSaveOpValidator_7", "hrmp-hbos-opplugin", new Object[0]), orgCreateDateText);
            dataEntity.setBillNo("");
            this.addFatalErrorMessage(dataEntity, errorMsg);
        }

        String roleName = position.getLocaleString("rolename").getLocaleValue();
        Object roleValue = position.get("rolename");
        String roleType;
        if (HRStringUtils.isEmpty(roleName) && roleValue != null) {
            // fall back to any non-empty language value of the role name
            Set<Map.Entry<String, String>> entrySet = ((ILocaleString) roleValue).entrySet();

            // No break: the loop keeps overwriting, so the last non-empty language value in
            // iteration order wins.
            for (Map.Entry<String, String> entry : entrySet) {
                if (!HRStringUtils.isEmpty(entry.getValue())) {
                    roleName = entry.getValue();
                }
            }
        }

        roleType = position.getString("roletype");
        if (HRStringUtils.isEmpty(roleName)) {
            dataEntity.setBillNo("");
            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请填写角色名称", "PositionSaveOpValidator_1", "hrmp-hbos-opplugin", new Object[0]));
        }

        if (HRStringUtils.isEmpty(roleType)) {
            dataEntity.setBillNo("");
            this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("请填写角色类别", "PositionSaveOpValidator_2", "hrmp-hbos-opplugin", new Object[0]));
        }

        // Runs even when the role name is empty, so the query may still match roles with an empty
        // name.
        this.checkRoleName(roleName, position.getLong("id"), adminOrgId, dataEntity);
    }

    /**
     * Returns the bo and bsed fields of history rows whose datastatus is "0" for the given
     * position ids.
     */
    private DynamicObject[] isOtherToBeEffectData(List<Long> boIds) {
        HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(this.model.getHisEntityNumber());
        QFilter dataStatusFilter = new QFilter("datastatus", "=", "0");
        QFilter boFilter = new QFilter("bo", "in", boIds);
        return hisHelper.query("bo,bsed", new QFilter[]{dataStatusFilter, boFilter});
    }

    /**
     * Applies only to saved positions (id neither null nor 0) that have a work role. If the stored
     * role is an enabled ("1") main-person-in-charge role while the position's own flag is false,
     * a fatal error is added. Unlike the other checks, this one clears the bill number to null.
     */
    private void checkMainChargeAndEnable(ExtendedDataEntity data) {
        DynamicObject position = data.getDataEntity();
        Long positionId = position.getLong("id");
        if (positionId != null && positionId != 0L) {
            DynamicObject workRole = position.getDynamicObject("workrole");
            if (workRole == null) {
                return;
            }

            Long workRoleId = workRole.getLong("id");
            // The role is loaded by id from the service, so its flag and status come from that
            // lookup rather than from the submitted record.
            DynamicObject role = WorkRoleServiceHelper.getRoleByRoleId(workRoleId);
            boolean mainCharge = role.getBoolean("mainpeoincharge");
            String enable = role.getString("enable");
            if (mainCharge && HRStringUtils.equals(enable, "1") && !position.getBoolean("mainpeoincharge")) {
                data.setBillNo(null);
                this.addFatalErrorMessage(data, ResManager.loadKDString("启用中的主负责人角色不可更改为非主负责人！", "PositionSaveOpValidator_3", "hrmp-hbos-opplugin", new Object[0]));
            }

        }
    }

    /**
     * Every id starts as false in enableMap. The first pass marks positions whose org is enabled
     * and whose parent is enabled (or which have no parent). The second pass walks the parent
     * chain for the rest, skipping those already failed for a disabled org.
     */
    private void enableChecker(ExtendedDataEntity[] dataEntities) {
        List<Long> positionIdList = Lists.newArrayListWithExpectedSize(dataEntities.length);
        Map<Long, ExtendedDataEntity> dataEntityMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        Map<Long, Boolean> enableMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        Arrays.stream(dataEntities).forEach((dataEntitie) -> {
            DynamicObject position = dataEntitie.getDataEntity();
            Long positionId = position.getLong("id");
            positionIdList.add(positionId);
            dataEntityMap.put(positionId, dataEntitie);
            enableMap.put(positionId, false);
        });
        Map<Long, Long> positionParentIdMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        List<Long> orgEnableCheckList = Lists.newArrayListWithExpectedSize(dataEntities.length);
        Map<Long, String> parentNameMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.model.getBillEntityNumber());
        QFilter idFilter = new QFilter("id", "in", positionIdList);
        // Reads stored values from the bill entity, so the org and parent statuses come from the
        // database rather than the submitted entities.
        DynamicObject[] positions = serviceHelper.query("id, adminorg.enable, parent, parent.enable", new QFilter[]{idFilter});
        Arrays.stream(positions).forEach((position) -> {
            this.checkEnableValue(position, dataEntityMap, enableMap, positionParentIdMap, orgEnableCheckList, parentNameMap);
        });
        // Has to run after the first pass has filled the maps, because findParentEnable reads the
        // entries of other positions in the batch.
        Arrays.stream(positions).forEach((position) -> {
            Long positionId = position.getLong("id");
            if (!orgEnableCheckList.contains(positionId) && !enableMap.get(positionId)) {
                Boolean result = this.findParentEnable(positionId, positionParentIdMap, enableMap, 0);
                if (!result) {
                    // The message names the immediate parent even when the chain failed further
                    // up.
                    this.addFatalErrorMessage(dataEntityMap.get(positionId), String.format(ResManager.loadKDString("上级岗位“%s”未启用，请启用上级岗位后重试", "PositionSaveOpValidator_10", "hrmp-hbos-opplugin", new Object[0]), parentNameMap.get(positionId)));
                }
            }

        });
    }

    /**
     * Fills the shared maps for one queried position. With a parent, the position is marked
     * enabled only when the parent's enable is "1" and the org is enabled; otherwise it stays
     * false for the chain walk. Without a parent, its result is the org's status alone.
     */
    private void checkEnableValue(DynamicObject position, Map<Long, ExtendedDataEntity> dataEntityMap, Map<Long, Boolean> enableMap, Map<Long, Long> positionParentIdMap, List<Long> orgEnableCheckList, Map<Long, String> parentNameMap) {
        Long positionId = position.getLong("id");
        String enable = position.getString("adminorg.enable");
        Boolean orgEnable = true;
        if (HRStringUtils.equals(enable, "0")) {
            orgEnableCheckList.add(positionId);
            orgEnable = false;
            this.addFatalErrorMessage(dataEntityMap.get(positionId), ResManager.loadKDString("当前岗位所属行政组织已禁用，不可启用！", "PositionSaveOpValidator_4", "hrmp-hbos-opplugin", new Object[0]));
        }

        DynamicObject parent = position.getDynamicObject("parent");
        if (parent != null) {
            Long parentId = parent.getLong("id");
            String parentName = parent.getString("name");
            parentNameMap.put(positionId, parentName);
            String parentEnable = position.getString("parent.enable");
            if (HRStringUtils.equals(parentEnable, "1") && orgEnable) {
                enableMap.put(positionId, true);
            }

            positionParentIdMap.put(positionId, parentId);
        } else {
            // A root position with a disabled org is set false here; it is already in
            // orgEnableCheckList, so the second pass skips it.
            enableMap.put(positionId, orgEnable);
        }

    }

    /**
     * Walks up the parents through positionParentIdMap and enableMap. A parent counts only if it
     * is in the same batch, since enableMap holds batch ids only. Example: A's parent B is false
     * and B's parent C is true; A calls B, B finds C true and sets B true, and A is then set true.
     */
    private Boolean findParentEnable(Long positionId, Map<Long, Long> positionParentIdMap, Map<Long, Boolean> enableMap, int cunt) {
        // depth limit for walking up the parent chain
        if (cunt > 15) {
            // Calls with cunt 0 to 15 proceed, so at most 16 parent steps are taken before the
            // walk fails.
            return false;
        } else {
            Long parentId = positionParentIdMap.get(positionId);
            if (parentId != null && enableMap.get(parentId) != null) {
                if (enableMap.get(parentId)) {
                    enableMap.put(positionId, true);
                    return true;
                } else {
                    Boolean result = this.findParentEnable(parentId, positionParentIdMap, enableMap, cunt + 1);
                    if (result) {
                        enableMap.put(positionId, result);
                    }

                    return result;
                }
            } else {
                // A parent outside the batch, or no recorded parent, ends the walk as not enabled.
                return false;
            }
        }
    }

    /**
     * Looks for any work role with the same name in the same admin org and adds a fatal error if
     * one exists. For a saved position, roles tied to that position are excluded so that it does
     * not clash with itself; for a new one (id null or 0), every match counts.
     */
    private void checkRoleName(String roleName, Long positionId, Long adminOrgId, ExtendedDataEntity data) {
        QFilter nameFilter = new QFilter("name", "=", roleName);
        QFilter idFilter = new QFilter("position", "!=", positionId);
        QFilter orgFilter = new QFilter("adminorg", "=", adminOrgId);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_workroles");
        DynamicObject[] roles;
        if (positionId == null || positionId.equals(0L)) {
            roles = serviceHelper.query(new QFilter[]{nameFilter, orgFilter});
        } else {
            roles = serviceHelper.query(new QFilter[]{nameFilter, idFilter, orgFilter});
        }

        if (roles.length > 0) {
            data.setBillNo("");
            this.addFatalErrorMessage(data, ResManager.loadKDString("角色名称重复，请修改后再保存！", "PositionSaveOpValidator_5", "hrmp-hbos-opplugin", new Object[0]));
        }

    }

    /**
     * Returns false when the work role is missing, or when its name or role type is null. A name
     * that is present but empty still passes.
     */
    private boolean checkWorkRoleMustInput(DynamicObject positionDy) {
        boolean isSuccess = true;
        DynamicObject workRoleDy = positionDy.getDynamicObject("workrole");
        if (null == workRoleDy) {
            isSuccess = false;
            return isSuccess;
        } else {
            OrmLocaleValue name = (OrmLocaleValue) workRoleDy.get("name");
            DynamicObject roleType = workRoleDy.getDynamicObject("roletype");
            if (name == null || null == roleType) {
                isSuccess = false;
            }

            return isSuccess;
        }
    }

    /**
     * Uses the work role already on the submitted entity; the message is prefixed with the
     * position number.
     */
    private void isCanDisable(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity data : dataEntities) {
            DynamicObject position = data.getDataEntity();
            DynamicObject role = position.getDynamicObject("workrole");
            if (role != null && role.getBoolean("mainpeoincharge") && "1".equals(role.getString("enable"))) {
                data.setBillNo(null);
                this.addFatalErrorMessage(data, position.getString("number") + ResManager.loadKDString("：当前岗位角色为主负责人角色，不能被禁用", "PositionSaveOpValidator_12", "hrmp-hbos-opplugin", new Object[0]));
            }
        }

    }

    /**
     * Drops the time of day with a day-only format/parse round trip; null becomes the fixed
     * fallback date parsed from the literal, and a parse failure returns the input unchanged.
     */
    private Date format(Date date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

        try {
            return date != null ? format.parse(format.format(date)) : format.parse("1990-01-01");
        } catch (ParseException e) {
            LOG.error(e);
            return date;
        }
    }
}
