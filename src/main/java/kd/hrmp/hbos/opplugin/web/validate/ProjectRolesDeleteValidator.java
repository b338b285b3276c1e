/*
 * Decides for each row whether a project role may be deleted, based on its source and enable
 * codes. Rows with source "2" are rejected outright. Source "1" rows with enable "0" raise a
 * confirmation warning unless the ignorewarn option is "true", and source "1" rows with enable "1"
 * or "2" are rejected. Any other combination passes without a message.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public class ProjectRolesDeleteValidator extends AbstractValidator {
    private static final String CLASS_NAME = ProjectRolesDeleteValidator.class.getName();
    public void validate(){
        OperateOption option = this.getOption();
        for (ExtendedDataEntity extendedDataEntity : this.dataEntities) {
            // Source "2" (system preset) blocks deletion of the row before any other check.
            if(checkSource(extendedDataEntity, "2")){
                this.addFatalErrorMessage(extendedDataEntity,ResManager.loadKDString("不可删除系统预置数据",
                    "ProjectRolesDeleteValidator_2", "hrmp-hbos-opplugin", new Object[0]));
                continue;
            }
            if(checkSourceAndEnable(extendedDataEntity, "1","0")){
                // Setting the ignorewarn variable to "true" in the operation options suppresses
                // the confirmation warning and lets the row through.
                if(option.containsVariable("ignorewarn") && option.getVariableValue("ignorewarn").equals("true")){
                    continue;
                }
                this.addWarningMessage(extendedDataEntity,ResManager.loadKDString("确认删除吗",
                    "ProjectRolesDeleteValidator_0", "hrmp-hbos-opplugin", new Object[0]));
                continue;
            }
            // Enable "1" or "2" blocks deletion of the row.
            if(checkSourceAndEnable(extendedDataEntity, "1", "1") || checkSourceAndEnable(extendedDataEntity, "1", "2")){
                this.addFatalErrorMessage(extendedDataEntity,ResManager.loadKDString("只能删除待启用的数据！",
                    "ProjectRolesDeleteValidator_1", "hrmp-hbos-opplugin", new Object[0]));
                continue;
            }
        }

    }

    /**
     * equals is called on the row's source, so a null source throws instead of returning false.
     */
    private boolean checkSource(ExtendedDataEntity extendedDataEntity, String type){
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        return dataEntity.getString("source").equals(type);
    }
    // 校验一条数据
    private boolean checkSourceAndEnable(ExtendedDataEntity extendedDataEntity, String type,String enable){
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        return dataEntity.getString("source").equals(type) && dataEntity.getString("enable").equals(enable);
    }
}
