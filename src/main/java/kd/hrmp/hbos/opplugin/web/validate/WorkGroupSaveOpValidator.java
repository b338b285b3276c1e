/*
 * Rejects saving a work group whose number or name is already used by another work group under the
 * same adminorg. validate runs the base HR validation first. Then, for the save and save-and-new
 * keys, it checks every data entity. checkRepeatName loads the organization's team record and all
 * of its work groups through WorkGroupHelper. getPageType turns the team's org type number into
 * the label shown in the error.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbos.business.service.WorkGroupHelper;

/**
 * @Description: 工作小组保存校验
 */
public class WorkGroupSaveOpValidator extends HRDataBaseValidator {
    @Override
    public void validate() {
        // The base HR checks run for every operation key, before the duplicate checks.
        super.validate();

        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = this.getOperateKey();

        //保存校验
        if (HRStringUtils.equals("save", operationKey) || HRStringUtils.equals("saveandnew", operationKey)) {
            // Unlike the cooperation validators, every entity in the batch is checked here, not
            // just the first.
            for (ExtendedDataEntity data : datas) {
                checkRepeatName(data);
            }

        }

    }

    private void checkRepeatName(ExtendedDataEntity data) {
        DynamicObject workGroup = data.getDataEntity();
        String number = workGroup.getString("number");
        String name = workGroup.getString("name");
        Long currentId = workGroup.getLong("id");
        Long orgId = workGroup.getLong("adminorg.id");

        // 获取对应的组织实体
        DynamicObject orgTeam = WorkGroupHelper.getOrgTypeByOrgId(orgId);
        // When the helper finds no team for the organization, the duplicate check is skipped
        // entirely.
        if (null == orgTeam) return;

        DynamicObject[] workGroups = WorkGroupHelper.getAllWorkGroupByOrgId(orgId);
        for (DynamicObject wpInfo : workGroups) {
            String wpName = wpInfo.getString("name");
            String wpNumber = wpInfo.getString("number");
            Long existId = wpInfo.getLong("id");
            // The group's own stored row is skipped by id, so re-saving it does not clash with
            // itself. A number clash is reported before a name clash, and the first clash ends the
            // loop, so each entity gets at most one fatal error.
            if (!currentId.equals(existId)) {
                if (HRStringUtils.equals(number, wpNumber)) {
                    this.addFatalErrorMessage(data, String.format(ResManager.loadKDString("当前%s下已有编码为【%s】的工作小组，请修改！", "WorkGroupSaveOpValidator_1", "hrmp-hbos-opplugin", new Object[0]), getPageType(orgTeam), wpNumber   ));
                    return;
                }
                if (HRStringUtils.equals(name, wpName)) {
                    this.addFatalErrorMessage(data, String.format(ResManager.loadKDString("当前%s下已有名称为【%s】的工作小组，请修改！", "WorkGroupSaveOpValidator_2", "hrmp-hbos-opplugin", new Object[0]), getPageType(orgTeam), wpName   ));
                    return;
                }

            }

        }

    }

    /**
     * An org type number other than the three listed yields an empty string, which leaves that
     * placeholder in the message blank.
     */
    private String getPageType(DynamicObject orgTeam) {
        String pageType = "";
        if (HRStringUtils.equals(orgTeam.getString("orgtype.number"), "1010_S")) {
            pageType = ResManager.loadKDString("行政组织", "WorkGroupSaveOpValidator_4", "hrmp-hbos-opplugin", new Object[0]);
        } else if (HRStringUtils.equals(orgTeam.getString("orgtype.number"), "1020_S")) {
            pageType = ResManager.loadKDString("项目团队", "WorkGroupSaveOpValidator_5", "hrmp-hbos-opplugin", new Object[0]);
        } else if (HRStringUtils.equals(orgTeam.getString("orgtype.number"), "1030_S")) {
            pageType = ResManager.loadKDString("虚拟团队", "WorkGroupSaveOpValidator_6", "hrmp-hbos-opplugin", new Object[0]);
        }
        return pageType;

    }



}
