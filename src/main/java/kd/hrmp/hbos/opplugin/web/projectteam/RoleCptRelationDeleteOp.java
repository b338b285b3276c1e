/*
 * Deletes project-team role relations by cancelling the platform's default delete. The selected
 * primary keys, together with a reporting-relation model built in initialize, are passed to
 * ProjTeamRoleCptRelServiceHelper.
 */
package kd.hrmp.hbos.opplugin.web.projectteam;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamRoleCptRelServiceHelper;
import kd.hrmp.hbos.common.model.ReportingRelationModel;

/**
 * 项目组角色关系删除操作
 */
public class RoleCptRelationDeleteOp extends HRCoreBaseBillOp {
    private ReportingRelationModel projRelationPageInfoModel;

    /**
     * Protected so a subclass can supply a different model; each call creates a new instance.
     */
    protected ReportingRelationModel getReportingRelationModel() {
        return new ReportingRelationModel();
    }

    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        this.initProjRelationModelPageInfo(this.getReportingRelationModel());
    }

    private void initProjRelationModelPageInfo(ReportingRelationModel reportingRelationModel) {
        this.projRelationPageInfoModel = getReportingRelationModel();
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Because the default delete is cancelled, rows are removed only by the helper; each
        // primary key is cast to Long, so every relation must have a Long key.
        e.setCancelOperation(true);
        DynamicObject[] relations = e.getDataEntities();
        List<Long> idList = new ArrayList<>(10);
        for (DynamicObject relation : relations) {
            Long id = (Long) relation.getPkValue();
            idList.add(id);
        }
        ProjTeamRoleCptRelServiceHelper.deleteRelations(idList, this.projRelationPageInfoModel);
    }
}
