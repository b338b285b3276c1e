package kd.hrmp.hbos.opplugin.web.validate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;

public class ProjectRolesDeleteValidator extends AbstractValidator {
    private static final String CLASS_NAME = ProjectRolesDeleteValidator.class.getName();
    public void validate(){
        OperateOption option = this.getOption();
        // Source "2" only for every selected row blocks deletion before any other check.
        if(checkSource("2")){
            this.addWarningMessage(this.dataEntities[0],ResManager.loadKDString("不可删除系统预置数据",
                "ProjectRolesDeleteValidator_2", "hrmp-hbos-opplugin", new Object[0]));
            return;
        }
        // Source "1" with enable "0" only needs confirmation; a retry carrying ignorewarn "true"
        // passes.
        if(checkSourceAndEnable("1","0")){
            if(option.containsVariable("ignorewarn") && option.getVariableValue("ignorewarn").equals("true")){
                return;
            }
            this.addWarningMessage(this.dataEntities[0],ResManager.loadKDString("确认删除吗",
                "ProjectRolesDeleteValidator_0", "hrmp-hbos-opplugin", new Object[0]));
            return;
        }
        // Enable "1" or "2" blocks deletion; the result depends on the first row only.
        if(checkSourceAndEnable("1", "1") || checkSourceAndEnable("1", "2")){
            this.addFatalErrorMessage(this.dataEntities[0],ResManager.loadKDString("只能删除待启用的数据！",
                "ProjectRolesDeleteValidator_1", "hrmp-hbos-opplugin", new Object[0]));
            return;
        }

    }

    private boolean checkSource(String type){
        for (int i = 0; i < this.dataEntities.length; i++) {
            DynamicObject dataEntity = (DynamicObject) this.dataEntities[i].getDataEntity();
            if(!dataEntity.getString("source").equals(type)){
                return false;
            }
        }

        return true;
    }
    // 仅校验第一条数据，无数据时返回 true
    private boolean checkSourceAndEnable(String type,String enable){
        if (this.dataEntities.length == 0) {
            return true;
        }
        DynamicObject dataEntity = (DynamicObject) this.dataEntities[0].getDataEntity();
        return dataEntity.getString("source").equals(type) && dataEntity.getString("enable").equals(enable);
    }
}
