/*
 * Checks the disband confirmation ("comfirm_donothing"), reading only the first data entity. The
 * checks run in order and each failure adds a fatal error and stops: the disband date must be
 * present, must not be later than now, and the team must be enabled. The team id comes from the
 * operation option variable "id", not from the entity, and is looked up in the base entity from
 * the page info model.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

public class ProjTeamDiscardComfirmValidator extends AbstractValidator {
    private static final String DISCARD_DATE = "disbanddate";
    private ProjectTeamPageInfoModel projectTeamPageInfoModel;
    /**
     * The only constructor, so the page info model is always supplied.
     */
    public ProjTeamDiscardComfirmValidator(ProjectTeamPageInfoModel projectTeamPageInfoModel) {
        this.projectTeamPageInfoModel = projectTeamPageInfoModel;
    }
    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        switch (operateKey){
            case "comfirm_donothing" :
                this.discardValidate();
                break;
            default:break;
        }
    }

    private void discardValidate() {
        Date disbanddate = this.getDataEntities()[0].getDataEntity().getDate(DISCARD_DATE);
        if (null == disbanddate) {
            this.addFatalErrorMessage(this.getDataEntities()[0], ResManager.loadKDString("解散日期不能为空",
                    "ProjTeamDiscardComfirmValidator_0",
                    "hrmp-hbos-opplugin", new Object[0]));
            return;
        }
        // This compares exact milliseconds against the current time. A date stored as midnight
        // today passes, while midnight tomorrow gives a positive diff and is rejected.
        long diff = disbanddate.getTime() - System.currentTimeMillis();
        if (diff > 0) {
            this.addFatalErrorMessage(this.getDataEntities()[0], ResManager.loadKDString("解散日期请选择今天及以前的日期",
                    "ProjTeamDiscardComfirmValidator_1",
                    "hrmp-hbos-opplugin", new Object[0]));
            return;
        }
        // 项目团队id从操作参数中获取
        String id = this.getOption().getVariableValue("id");
        //校验数据状态
        QFilter qFilter = new QFilter("id", "=", id);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.projectTeamPageInfoModel.getProjectTeamBasePageNumber());
        DynamicObject projTeam = serviceHelper.queryOne("id,enable", new QFilter[]{qFilter});
        String enable = projTeam.getString("enable");
        // Only the enable value "1" passes; the message treats this as the enabled state, and any
        // other value, including null, is rejected.
        if(!"1".equals(enable)){
            this.addFatalErrorMessage(this.getDataEntities()[0], ResManager.loadKDString("只能解散已启用数据。",
                    "ProTeamDiscardValidator_2",
                    "hrmp-hbos-opplugin", new Object[0]));
            return;
        }
    }
}
