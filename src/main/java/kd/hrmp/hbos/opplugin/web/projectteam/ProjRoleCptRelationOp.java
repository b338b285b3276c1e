/*
 * Runs the enable and disable operations on role-to-position relation records by handing the work
 * to ProjTeamRoleCptRelServiceHelper instead of the platform's own processing. initialize builds a
 * ReportingRelationModel that both the validator and the helper calls then use, so it must run
 * before onAddValidators and beginOperationTransaction. The transaction step cancels the
 * platform's processing, gathers the selected record ids and routes them by operation key.
 */
package kd.hrmp.hbos.opplugin.web.projectteam;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamRoleCptRelServiceHelper;
import kd.hrmp.hbos.common.model.ReportingRelationModel;
import kd.hrmp.hbos.opplugin.web.validate.ProjRoleCptRelationValidator;

public class ProjRoleCptRelationOp extends HRDataBaseOp{
    /**
     * Set in initialize; null until then, so the validator and the helper calls depend on
     * initialize running first.
     */
    private ReportingRelationModel projRelationPageInfoModel;

    /**
     * Protected factory for the model; a subclass can override it to supply a different one.
     */
    protected ReportingRelationModel getReportingRelationModel() {
        return new ReportingRelationModel();
    }

    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        initProjRelationModelPageInfo(getReportingRelationModel());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // Ensures these relation fields are loaded on the data entities that validators and the
        // helper receive.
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

    private void initProjRelationModelPageInfo(ReportingRelationModel reportingRelationModel) {
        this.projRelationPageInfoModel = getReportingRelationModel();
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new ProjRoleCptRelationValidator(projRelationPageInfoModel));
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // Cancels the platform's own processing of the operation, so the enable or disable takes
        // effect only through the helper calls below.
        e.setCancelOperation(true);
        // The capacity of 10 is only a starting size; the list grows with the number of selected
        // records.
        List<Long> ids = new ArrayList<>(10);
        for(DynamicObject dynamicObject : e.getDataEntities()){
            ids.add(dynamicObject.getLong("id"));
        }

        // Only "enable" and "disable" do anything; any other key collects ids and then stops, and
        // a null key would throw NullPointerException in the string switch.
        switch (e.getOperationKey()){
            case "enable" :
                ProjTeamRoleCptRelServiceHelper.enableRelations(ids, projRelationPageInfoModel);
                break;
            case "disable" :
                ProjTeamRoleCptRelServiceHelper.disableRelations(ids, projRelationPageInfoModel);
                break;
        }
    }
}
