/*
 * Runs the save operation for role-to-position relation records. It cancels the platform's own
 * save and passes the full data entities to ProjTeamRoleCptRelServiceHelper.saveRelations.
 * initialize creates the ReportingRelationModel shared by the save validator and the helper, so it
 * must run before the other callbacks. onPreparePropertys lists the relation fields that must be
 * loaded for the validator and the save.
 */
package kd.hrmp.hbos.opplugin.web.projectteam;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamRoleCptRelServiceHelper;
import kd.hrmp.hbos.common.model.ReportingRelationModel;
import kd.hrmp.hbos.opplugin.web.validate.ProjTeamRoleCptRelationSaveValidator;

public class ProjRoleCptRelationSaveOp extends HRCoreBaseBillOp {
    /**
     * Null until initialize runs; afterwards it is the same instance passed to the validator and
     * to saveRelations.
     */
    private ReportingRelationModel projRelationPageInfoModel;

    protected ReportingRelationModel getReportingRelationModel() {
        return new ReportingRelationModel();
    }

    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        initProjRelationModelPageInfo(getReportingRelationModel());
    }

    private void initProjRelationModelPageInfo(ReportingRelationModel reportingRelationModel) {
        this.projRelationPageInfoModel = getReportingRelationModel();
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
        // The validator gets the same model instance that the save uses, so both read identical
        // configuration.
        e.addValidator(new ProjTeamRoleCptRelationSaveValidator(projRelationPageInfoModel));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The cancel flag is set before the parent callback runs, so the parent already sees a
        // cancelled operation; the records are written only by saveRelations.
        e.setCancelOperation(true);
        super.beginOperationTransaction(e);
        // The whole entities are passed, not just their ids, because the helper needs the loaded
        // relation fields.
        ProjTeamRoleCptRelServiceHelper.saveRelations(e.getDataEntities(), projRelationPageInfoModel);
    }
}
