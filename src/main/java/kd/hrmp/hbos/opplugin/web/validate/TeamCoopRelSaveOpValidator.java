/*
 * Guards the save, save-and-new, enable and disable operations of a team cooperation relation.
 * validate sends each operation key to exactly one check. saveValidate rejects a relation whose
 * organization and cooperating team have the same id, and any other stored relation with the same
 * cooperation type in either direction. enableValidate and disableValidate reload the stored
 * record and reject a change to a state it already has. Every check looks only at the first data
 * entity and queries stored data through the relation's own entity name.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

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

    private void saveValidate(ExtendedDataEntity[] dataEntities) {
        if (!ObjectUtils.isEmpty(dataEntities)) {
            // Only the first entity is checked.
            ExtendedDataEntity data = dataEntities[0];
            DynamicObject relation = data.getDataEntity();
            Long orgIdData = relation.getLong("org.id");
            Long coopTeamIdData = relation.getLong("cooporgteamid.id");
            // The ids are compared as strings; equal ids mean the organization would cooperate
            // with itself.
            if (StringUtils.equals(orgIdData.toString(), coopTeamIdData.toString())) {
                addErrorMessage(data,ResManager.loadResFormat("不能与自己建立协作关系", "TeamCoopRelSaveOpValidator_6",
                        "hrmp-hbos-opplugin", new Object[0]));
                return;
            }

            Long id = relation.getLong("id");
            boolean isExists = false;
            // The query targets the same entity type as the relation being saved, so duplicates
            // are searched among relations of this kind.
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(relation.getDataEntityType().getName());
            QFilter orgFilter = new QFilter("org", "=", relation.get("org.id"));
            QFilter coopTypeFilter = new QFilter("coopreltypeid", "=", relation.get("coopreltypeid.id"));
            QFilter teamFilter = new QFilter("cooporgteamid", "=", relation.get("cooporgteamid.id"));
            // The mirror filter matches a relation stored the other way round: its org is this
            // relation's cooperating team, its team is this relation's org, and its type is the
            // same. For example, saving A to B with type T finds an existing B to A with type T.
            QFilter mirrorOrgFilter = new QFilter("org", "=", relation.get("cooporgteamid.id"));
            QFilter mirrorTeamFilter = new QFilter("cooporgteamid", "=", relation.get("org.id"));
            QFilter mirrorFilter = mirrorOrgFilter.and(coopTypeFilter).and(mirrorTeamFilter);
            // A relation that already has a positive id excludes its own row from the direct
            // match, otherwise it would match itself. The mirror match cannot hit this row,
            // because org and team were shown to differ above.
            if (!ObjectUtils.isEmpty(id) && id > 0) {
                QFilter idFilter = new QFilter("id", "!=", id);
                QFilter directFilter = idFilter.and(orgFilter).and(coopTypeFilter).and(teamFilter);
                isExists = serviceHelper.isExists(new QFilter[]{directFilter.or(mirrorFilter)});
            } else {
                QFilter directFilter = orgFilter.and(coopTypeFilter).and(teamFilter);
                isExists = serviceHelper.isExists(new QFilter[]{directFilter.or(mirrorFilter)});
            }
            // The detailed message names both parties and the type. If reading any of them throws,
            // the catch adds a generic message instead, so one error is added either way.
            if (isExists) {
                try {
                    DynamicObject org = relation.getDynamicObject("org");
                    DynamicObject coop = relation.getDynamicObject("cooporgteamid");
                    DynamicObject type = relation.getDynamicObject("coopreltypeid");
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
            DynamicObject relation = data.getDataEntity();
            Long id = relation.getLong("id");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(relation.getDataEntityType().getName());
            QFilter idFilter = new QFilter("id", "=", id);
            // The enable flag is read from the stored row, not from the form data.
            DynamicObject info = serviceHelper.queryOne("id,enable", new QFilter[]{idFilter});
            // No stored row for the id gives the "data does not exist" error.
            if (ObjectUtils.isEmpty(info)) {
                addErrorMessage(data, ResManager.loadResFormat("数据不存在", "TeamCoopRelSaveOpValidator_1",
                        "hrmp-hbos-opplugin", new Object[0]));
                return;
            }
            String state = info.getString("enable");
            // Only a stored flag of "1" blocks enabling; every other value, including null,
            // passes.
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
            DynamicObject relation = data.getDataEntity();
            Long id = relation.getLong("id");
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(relation.getDataEntityType().getName());
            QFilter idFilter = new QFilter("id", "=", id);
            // As in enableValidate, the current state comes from the database row.
            DynamicObject info = serviceHelper.queryOne("id,enable", new QFilter[]{idFilter});
            if (ObjectUtils.isEmpty(info)) {
                addErrorMessage(data, ResManager.loadResFormat("数据不存在", "TeamCoopRelSaveOpValidator_1",
                        "hrmp-hbos-opplugin", new Object[0]));
                return;
            }
            String state = info.getString("enable");
            // Going by the messages, "0" means already disabled and "2" means pending enable; both
            // block disabling, while any other value, including "1" and null, passes.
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
