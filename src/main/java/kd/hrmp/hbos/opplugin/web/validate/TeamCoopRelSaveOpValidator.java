package kd.hrmp.hbos.opplugin.web.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

/**
 * Checks duplicates and self-relations on save, and current state on enable and disable of a team
 * cooperation relation.
 */
public class TeamCoopRelSaveOpValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        switch (operateKey) {
            case "donothing_save":
            case "donothing_save_new":
                saveValidate(dataEntities);
                break;
            case "donothing_enable_form":
                enableValidate(dataEntities);
                break;
            case "donothing_disable_form":
                disableValidate(dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * Only the first entity is checked; an empty array adds no error.
     */
    private void saveValidate(ExtendedDataEntity[] dataEntities) {
        if (!ObjectUtils.isEmpty(dataEntities)) {
            ExtendedDataEntity data = dataEntities[0];
            DynamicObject object = (DynamicObject) data.getDataEntity();
            // Assumes both org and cooporgteamid are set; a null id would fail in the string
            // comparison below.
            Long orgIdData = object.getLong("org.id");
            Long coopTeamIdData = object.getLong("cooporgteamid.id");
            // Compares org and cooperating team ids, because both refer to the same id space and a
            // relation to itself is refused.
            if (StringUtils.equals(orgIdData.toString(), coopTeamIdData.toString())) {
                addErrorMessage(data,ResManager.loadResFormat("不能与自己建立协作关系", "TeamCoopRelSaveOpValidator_6",
                        "hrmp-hbos-opplugin", new Object[0]));
                return;
            }

            Long id = object.getLong("id");
            boolean isExists = false;
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(object.getDataEntityType().getName());
            QFilter orgId = new QFilter("org", "=", object.get("org.id"));
            QFilter coopType = new QFilter("coopreltypeid", "=", object.get("coopreltypeid.id"));
            QFilter teamId = new QFilter("cooporgteamid", "=", object.get("cooporgteamid.id"));
            // Mirror filter: a relation A-to-B with the same type also blocks B-to-A, so the pair
            // counts as undirected.
            QFilter forgId = new QFilter("org", "=", object.get("cooporgteamid.id"));
            QFilter fteamId = new QFilter("cooporgteamid", "=", object.get("org.id"));
            QFilter fInfo = forgId.and(coopType).and(fteamId);
            // On an existing record its own id is excluded from the direct match so re-saving does
            // not clash with itself.
            if (!ObjectUtils.isEmpty(id) && id > 0) {
                QFilter idFilter = new QFilter("id", "!=", id);
                QFilter info = idFilter.and(orgId).and(coopType).and(teamId);
                // The id exclusion sits only on the direct branch; a stored mirror row is always
                // counted as a duplicate.
                QFilter[] idFilterArray = new QFilter[]{info.or(fInfo)};
                isExists = serviceHelper.isExists(idFilterArray);
            } else {
                QFilter info = orgId.and(coopType).and(teamId);
                QFilter[] idFilterArray = new QFilter[]{info.or(fInfo)};
                isExists = serviceHelper.isExists(idFilterArray);
            }
            if (isExists) {
                // Any failure while building the detailed message, such as a missing name or
                // reference, falls back to a generic duplicate message.
                try {
                    DynamicObject org = object.getDynamicObject("org");
                    DynamicObject coop = object.getDynamicObject("cooporgteamid");
                    DynamicObject type = object.getDynamicObject("coopreltypeid");
                    String massage = String.format(ResManager.loadKDString("%s与%s已存在团队协作类型为%s的协作关系，请重新设置！",
                            "TeamCoopRelSaveOpValidator_7", "hrmp-hbos-opplugin", new Object[0]), org.getString("name"), coop.getString("name"), type.getString("name"));
                    addErrorMessage(data, massage);
                } catch (Exception e) {
                    addErrorMessage(data, ResManager.loadResFormat("当前组织已存在此协作关系", "TeamCoopRelSaveOpValidator_0",
                            "hrmp-hbos-opplugin", new Object[0]));
                }
            }
        }

    }

    private void enableValidate(ExtendedDataEntity[] dataEntities) {
        if (!ObjectUtils.isEmpty(dataEntities)) {
            ExtendedDataEntity data = dataEntities[0];
            DynamicObject object = (DynamicObject) data.getDataEntity();
            Long id = object.getLong("id");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(object.getDataEntityType().getName());
            QFilter idFilter = new QFilter("id", "=", id);
            // State is read from the stored row, not the form, so unsaved edits to enable do not
            // count.
            DynamicObject info = serviceHelper.queryOne("id,enable", new QFilter[]{idFilter});
            if (ObjectUtils.isEmpty(info)) {
                addErrorMessage(data, ResManager.loadResFormat("数据不存在", "TeamCoopRelSaveOpValidator_1",
                        "hrmp-hbos-opplugin", new Object[0]));
                return;
            }
            String state = info.getString("enable");
            // Only an already-enabled row is rejected; any other stored state may be enabled.
            if (StringUtils.equals(state, "1")) {
                addErrorMessage(data, ResManager.loadResFormat("数据已为启用状态", "TeamCoopRelSaveOpValidator_2",
                        "hrmp-hbos-opplugin", new Object[0]));
                return;
            }
        }
    }

    private void disableValidate(ExtendedDataEntity[] dataEntities) {
        if (!ObjectUtils.isEmpty(dataEntities)) {
            ExtendedDataEntity data = dataEntities[0];
            DynamicObject object = (DynamicObject) data.getDataEntity();
            Long id = object.getLong("id");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(object.getDataEntityType().getName());
            QFilter idFilter = new QFilter("id", "=", id);
            DynamicObject info = serviceHelper.queryOne("id,enable", new QFilter[]{idFilter});
            if (ObjectUtils.isEmpty(info)) {
                addErrorMessage(data, ResManager.loadResFormat("数据不存在", "TeamCoopRelSaveOpValidator_1",
                        "hrmp-hbos-opplugin", new Object[0]));
                return;
            }
            String state = info.getString("enable");
            // Both "0" and "2" block disabling; only other states, such as "1", may be disabled.
            if (StringUtils.equals(state, "0")) {
                addErrorMessage(data, ResManager.loadResFormat("数据已为禁用状态", "TeamCoopRelSaveOpValidator_3",
                        "hrmp-hbos-opplugin", new Object[0]));
                return;
            } else if (StringUtils.equals(state, "2")) {
                addErrorMessage(data, ResManager.loadResFormat("数据为待启用状态", "TeamCoopRelSaveOpValidator_4",
                        "hrmp-hbos-opplugin", new Object[0]));
                return;
            }
        }
    }

}
