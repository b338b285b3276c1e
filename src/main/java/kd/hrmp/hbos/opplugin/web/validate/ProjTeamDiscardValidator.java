/*
 * Rejects the "donothing_discard" operation for teams that are not in a state that can be
 * disbanded. Each submitted entity's id is looked up on its own in the base entity from the page
 * info model, and its enable value is read there. The values "0" and "2" each add a fatal error
 * with their own message. Any other value lets the entity through.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * ProjTeamDiscard[解散] Validator
 */
public class ProjTeamDiscardValidator extends AbstractValidator {
    private ProjectTeamPageInfoModel projectTeamPageInfoModel;
    /**
     * With this constructor the model stays null, and discardValidate needs it to build the query.
     */
    public ProjTeamDiscardValidator() {}

    public ProjTeamDiscardValidator(ProjectTeamPageInfoModel projectTeamPageInfoModel) {
        this.projectTeamPageInfoModel = projectTeamPageInfoModel;
    }

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        switch (operateKey){
            case "donothing_discard" :
                this.discardValidate();
                break;
            default:break;
        }
    }


    private void discardValidate() {
        //校验数据状态
        for (ExtendedDataEntity dataEntity : this.getDataEntities()) {
            long proteamId = dataEntity.getDataEntity().getLong("id");
            QFilter qFilter = new QFilter("id", QCP.equals, proteamId);
            HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.projectTeamPageInfoModel.getProjectTeamBasePageNumber());
            // The state is read from the database rather than the submitted entity, so it reflects
            // what is stored, not what the page showed.
            DynamicObject discardProteam = serviceHelper.queryOne("enable", new QFilter[]{qFilter});
            String enable = discardProteam.getString("enable");
            // "0" is reported as already disabled, and "2" as not enabled; the continue statements
            // only skip to the next entity.
            if("0".equals(enable)){
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("数据已为禁用状态！",
                                                                        "ProTeamDiscardValidator_1",
                                                                        "hrmp-hbos-opplugin", new Object[0]));
                continue;
            }else if("2".equals(enable)){
                this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("只能解散已启用数据。",
                        "ProTeamDiscardValidator_2",
                        "hrmp-hbos-opplugin", new Object[0]));
                continue;
            }
        }
    }
}
