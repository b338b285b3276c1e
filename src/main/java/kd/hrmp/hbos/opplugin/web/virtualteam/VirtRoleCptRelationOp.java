/*
 * Enables and disables virtual-team role relation records through service-helper calls instead of
 * the platform's batch status update. The platform loads the listed fields into each selected
 * entity and runs the added validator. In the transaction, this plugin cancels the default
 * operation and collects the ids of all selected entities. It then passes those ids, with the page
 * entity name from the shared info model, to the enable or disable helper according to the
 * operation key.
 */
package kd.hrmp.hbos.opplugin.web.virtualteam;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.business.service.virtualteam.VirtTeamRoleCptRelServiceHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamRoleCptRelationInfoModel;
import kd.hrmp.hbos.opplugin.validator.virtualteam.VirtRoleCptRelationValidator;

/**
 * @Description 虚拟团队角色赋编制关系启用、禁用操作插件
 */
public class VirtRoleCptRelationOp extends HRDataBaseOp {

    /**
     * One model per plugin object; the transaction step reads the page entity name through
     * getInfoModel, which subclasses can override to supply a different model.
     */
    private VirtTeamRoleCptRelationInfoModel model = new VirtTeamRoleCptRelationInfoModel();

    protected VirtTeamRoleCptRelationInfoModel getInfoModel(){
        return model;
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().add("role");
        e.getFieldKeys().add("adminorg");
        e.getFieldKeys().add("position");
        e.getFieldKeys().add("reportingtype");
        e.getFieldKeys().add("parent");
        e.getFieldKeys().add("parentadmin");
        e.getFieldKeys().add("parentposition");
        e.getFieldKeys().add("enabledate");
        e.getFieldKeys().add("disabledate");
        e.getFieldKeys().add("enable");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new VirtRoleCptRelationValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Cancelling after the superclass call makes the framework skip its own status write, so
        // the state change comes from the helper calls below.
        super.beginOperationTransaction(e);
        // 不走批量更新状态
        e.setCancelOperation(true);
        // 获取所有选中的单据
        List<Long> ids = new ArrayList<>(10);
        for (DynamicObject dynamicObject : e.getDataEntities()) {
            ids.add(dynamicObject.getLong("id"));
        }
        // An operation key other than enable or disable matches no case, so nothing is written
        // beyond the cancellation.
        switch (e.getOperationKey()) {
            case "enable":// 启用
                VirtTeamRoleCptRelServiceHelper.enableRelations(ids, getInfoModel().getPageVirtRoleRelation());
                break;
            case "disable":// 禁用
                VirtTeamRoleCptRelServiceHelper.disableRelations(ids, getInfoModel().getPageVirtRoleRelation());
                break;
        }

    }
}
