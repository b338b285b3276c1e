/*
 * Checks relation records before the enable and disable operations, picking one loop by operation
 * key, while any other key adds no error. Enabling needs the record itself to be not yet enabled
 * and both its referenced role and parent to be enabled; otherwise a fatal error names both with
 * their status descriptions. Disabling needs the record to be enabled.
 */
package kd.hrmp.hbos.opplugin.validator.virtualteam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.virtualteam.VirtTeamRoleCptRelServiceHelper;

public class VirtRoleCptRelationValidator extends AbstractValidator {
    @Override
    public void validate() {
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
        final String operateKey = this.getOperateKey();
        // Keys other than "enable" and "disable" match no case, so the operation passes these
        // checks unchanged.
        switch (operateKey) {
            case "enable":
                this.enableValidate(dataEntities);
                break;
            case "disable":
                this.disableValidate(dataEntities);
                break;
        }
    }

    private void enableValidate(final ExtendedDataEntity[] dataEntities) {
        for (final ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject relaitonObj = dataEntity.getDataEntity();
            String enable = relaitonObj.getString("enable");
            // The status code "1" is read as enabled; any other value, including null, counts as
            // not enabled.
            if (HRStringUtils.equals(enable, "1")) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("只有非启用状态才能启用!", "VirtTeamRoleCptRelationSaveValidator_3", "hrmp-hbos-opplugin"));
                return;
            }
            String roleEnable = relaitonObj.getString("role.enable");
            String parentEnable = relaitonObj.getString("parent.enable");

            // Both descriptions are resolved before the test, so the message can show the current
            // state of role and parent even when only one of them is disabled.
            final String roleEnableDesc = VirtTeamRoleCptRelServiceHelper.getEnableNameByCode(roleEnable);
            final String parentEnableDesc = VirtTeamRoleCptRelServiceHelper.getEnableNameByCode(parentEnable);
            // 角色和上级均需为启用状态
            if (!(HRStringUtils.equals(roleEnable, "1") && HRStringUtils.equals(parentEnable, "1"))){
                // The four values fill the %s placeholders in order: role name, role status,
                // parent name, parent status.
                final Object[] params = {relaitonObj.getString("role.name"), roleEnableDesc, relaitonObj.getString("parent.name"), parentEnableDesc};
                String content = String.format(ResManager.loadKDString("【%s】业务状态为【%s】；【%s】业务状态为【%s】。请启用后再试", "VirtTeamRoleCptRelationSaveValidator_2", "hrmp-hbos-opplugin"), params);
                addFatalErrorMessage(dataEntity, content);
            }
        }
    }

    private void disableValidate(final ExtendedDataEntity[] dataEntities) {
        for (final ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject relaitonObj = dataEntity.getDataEntity();
            String enable = relaitonObj.getString("enable");
            // Only the code "1" may be disabled; a null or any other status value gets the fatal
            // error.
            if (!HRStringUtils.equals(enable, "1")) {
                addFatalErrorMessage(dataEntity, ResManager.loadKDString("只有启用状态才能禁用!", "VirtTeamRoleCptRelationSaveValidator_4", "hrmp-hbos-opplugin"));
                return;
            }
        }
    }
}
