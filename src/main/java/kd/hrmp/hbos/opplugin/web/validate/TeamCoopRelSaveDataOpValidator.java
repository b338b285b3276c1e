/*
 * Checks, for the save, save-and-new and enable operations, that a team cooperation relation
 * refers to an existing, enabled current organization and to an existing cooperating organization
 * team. It also checks that neither of these started on a later day than the relation. validate
 * passes matching operation keys to currentOrgValidate. That method loads the current organization
 * through the entity number supplied by the page model, then loads the cooperating team from
 * hbss_orgteam and, by its org type, hands off to valideTeamData for a type-specific entity. Each
 * check returns right after adding its error, so at most one message is reported per call.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.common.model.TeamCoopRelPageInfoModel;

public class TeamCoopRelSaveDataOpValidator extends AbstractValidator {

    /**
     * Supplies the display name placed in the messages, the entity number used to reload the
     * current organization and the name of that entity's effective-date column; it is set once in
     * the constructor and read throughout currentOrgValidate.
     */
    private TeamCoopRelPageInfoModel model;

    public TeamCoopRelSaveDataOpValidator(TeamCoopRelPageInfoModel modelInfo) {
        model = modelInfo;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        // Any other operation key, such as a disable, gets no checks from this validator.
        switch (operateKey) {
            case "donothing_save":
            case "donothing_save_new":
            case "donothing_enable_form":
                currentOrgValidate(dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * 校验当前组织数据
     *
     * @param dataEntities
     */
    private void currentOrgValidate(ExtendedDataEntity[] dataEntities) {
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        // Only the first entity is examined; any further entities in the array receive no messages
        // here.
        ExtendedDataEntity data = dataEntities[0];
        DynamicObject relation = data.getDataEntity();
        //校验当前组织 名称是否存在 是否为启用状态
        DynamicObject org = relation.getDynamicObject("org");
        // A missing org reference and a missing stored record (checked below) produce the same
        // "does not exist" message.
        if (ObjectUtils.isEmpty(org)) {
            addErrorMessage(data, String.format(
                    ResManager.loadKDString("当前%s不存在", "TeamCoopRelSaveDataOpValidator_4",
                            "hrmp-hbos-opplugin", new Object[0]), model.getModelName()));
            return;
        }
        //校验当前组织是否启用 是否小于当前组织生效日期
        Long orgId = org.getLong("id");
        // The organization is reloaded by id from the model's entity, so the enable flag and the
        // start date checked below come from stored data rather than from the reference held on
        // the relation.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.model.getOrgTeamEntityNumber());
        DynamicObject orgData = serviceHelper.queryOne(orgId);
        if (ObjectUtils.isEmpty(orgData)) {
            addErrorMessage(data, String.format(
                    ResManager.loadKDString("当前%s不存在", "TeamCoopRelSaveDataOpValidator_4",
                            "hrmp-hbos-opplugin", new Object[0]), model.getModelName()));
            return;
        }
        String state = orgData.getString("enable");
        // Any enable value other than "1", including null, counts as not enabled.
        if (!StringUtils.equals(state, "1")) {
            addErrorMessage(data, String.format(
                    ResManager.loadKDString("当前%s未启用", "TeamCoopRelSaveDataOpValidator_5",
                            "hrmp-hbos-opplugin", new Object[0]), model.getModelName()));
            return;
        }
        //关系生效日期不能小于当前组织生效日期
        Date currentStartDate = relation.getDate("startdate");
        Date orgStartdate = orgData.getDate(this.model.getOrgTeamEffectDateCol());

        // The date rule is skipped when either date is null; otherwise an error is added when
        // dayBefore reports that the relation's start day precedes the organization's start day.
        if (!ObjectUtils.isEmpty(currentStartDate) && !ObjectUtils.isEmpty(orgStartdate)
                && HRDateTimeUtils.dayBefore(currentStartDate, orgStartdate)) {
            addErrorMessage(data, String.format(
                    ResManager.loadKDString("生效日期不能早于当前%s成立日期", "TeamCoopRelSaveDataOpValidator_6",
                            "hrmp-hbos-opplugin", new Object[0]), model.getModelName()));
            return;
        }


        // The cooperating team reference is checked only after every check on the current
        // organization has passed.
        DynamicObject cooporgteam = relation.getDynamicObject("cooporgteamid");
        if (ObjectUtils.isEmpty(cooporgteam)) {
            addErrorMessage(data, ResManager.loadResFormat("协作组织不存在", "TeamCoopRelSaveDataOpValidator_1",
                    "hrmp-hbos-opplugin", new Object[0]));
            return;
        }
        //校验协作组织数据
        HRBaseServiceHelper orgTeamServiceHelper = new HRBaseServiceHelper("hbss_orgteam");


        Object pk = cooporgteam.getPkValue();
        DynamicObject cooporgteamData = orgTeamServiceHelper.queryOne(pk);
        if (ObjectUtils.isEmpty(cooporgteamData)) {
            addErrorMessage(data, ResManager.loadResFormat("协作组织不存在", "TeamCoopRelSaveDataOpValidator_1",
                    "hrmp-hbos-opplugin", new Object[0]));
            return;
        }
        // A null org type, or a type id other than the three handled here, ends validation with no
        // further checks on the cooperating team.
        DynamicObject orgType = cooporgteamData.getDynamicObject("orgtype");
        if (!ObjectUtils.isEmpty(orgType)) {
            String typeId = orgType.get("id").toString();
            if (StringUtils.equals("1010", typeId)) {
                //1010 行政组织
                valideTeamData(data, "hbos_adminorg", "effdt", pk, currentStartDate);
            } else if (StringUtils.equals("1020", typeId)) {
                //1020 项目组
                valideTeamData(data, "hbos_projteambase", "startdate", pk, currentStartDate);
            } else if (StringUtils.equals("1030", typeId)) {
                //1030 虚拟组
                valideTeamData(data, "hbos_virtteambase", "startdate", pk, currentStartDate);
            }
        }
    }

    /**
     * 校验实体数据
     *
     * @param data          扩展实体
     * @param entityType    实体标识
     * @param startDateCol  生效日期字段
     * @param pk            协作组织ID
     * @param currentStartDate 当前生效日期
     */
    private void valideTeamData(ExtendedDataEntity data, String entityType, String startDateCol, Object pk,
                                Date currentStartDate) {
        // The type-specific entity is queried by the cooperating team's primary key, selecting the
        // fixed fields plus the date column passed in, so each team type can name its own
        // start-date field.
        QFilter idFilter = new QFilter("id", "=", pk);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(entityType);
        DynamicObject coopTeamDynObj = serviceHelper.queryOne(
                "id,number,name,enable,disabledate," + startDateCol, new QFilter[]{idFilter});
        if (ObjectUtils.isEmpty(coopTeamDynObj)) {
            addErrorMessage(data, ResManager.loadResFormat("协作组织不存在", "TeamCoopRelSaveDataOpValidator_1",
                    "hrmp-hbos-opplugin", new Object[0]));
            return;
        }
        // As for the current organization, any enable value other than "1" is rejected.
        String state = coopTeamDynObj.getString("enable");
        if (!StringUtils.equals(state, "1")) {
            addErrorMessage(data, ResManager.loadResFormat("协作组织未启用", "TeamCoopRelSaveDataOpValidator_2",
                    "hrmp-hbos-opplugin", new Object[0]));
            return;
        }
        //关系生效日期不能小于协作组织生效日期
        Date coopStartDate = coopTeamDynObj.getDate(startDateCol);
        // Without both dates there is nothing to compare, so the relation passes this check.
        if (ObjectUtils.isEmpty(currentStartDate) || ObjectUtils.isEmpty(coopStartDate))
            return;
        if (HRDateTimeUtils.dayBefore(currentStartDate, coopStartDate)) {
            addErrorMessage(data, ResManager.loadResFormat("生效日期不能早于协作组织生效日期",
                    "TeamCoopRelSaveDataOpValidator_3", "hrmp-hbos-opplugin", new Object[0]));
            return;
        }
    }

}
