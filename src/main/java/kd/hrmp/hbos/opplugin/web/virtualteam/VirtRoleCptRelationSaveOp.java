/*
 * Saves virtual-team role relation bills through a service helper instead of the platform's
 * default save. The validator and the transaction step share one info model, which names the page
 * entity queried here. The transaction cancels the default save and checks whether the first
 * bill's id already exists in that entity. It then calls update or save for all selected bills,
 * based on that one check.
 */
package kd.hrmp.hbos.opplugin.web.virtualteam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hrmp.hbos.business.service.virtualteam.VirtTeamRoleCptRelServiceHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamRoleCptRelationInfoModel;
import kd.hrmp.hbos.opplugin.validator.virtualteam.VirtTeamRoleCptRelationSaveValidator;

/**
 * @Description 虚拟团队角色赋编制关系保存操作插件
 */
public class VirtRoleCptRelationSaveOp extends HRCoreBaseBillOp {

    private VirtTeamRoleCptRelationInfoModel model = new VirtTeamRoleCptRelationInfoModel();

    protected VirtTeamRoleCptRelationInfoModel getInfoModel(){
        return model;
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new VirtTeamRoleCptRelationSaveValidator(getInfoModel()));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //不走逻辑更新数据
        e.setCancelOperation(true);
        super.beginOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        // Only the first bill decides between update and save, and every selected bill follows
        // that result.
        Long id = dataEntities[0].getLong("id");
        HRBaseServiceHelper helper = new HRBaseServiceHelper(getInfoModel().getPageVirtRoleRelation());
        // Only the id is selected because a non-null result is all the existence test needs.
        DynamicObject relation = helper.queryOne("id", new QFilter("id","=",id));
        if(relation != null){
            VirtTeamRoleCptRelServiceHelper.updateRelations(e.getDataEntities());
        }else {
            VirtTeamRoleCptRelServiceHelper.saveRelations(e.getDataEntities());
        }
    }
}
