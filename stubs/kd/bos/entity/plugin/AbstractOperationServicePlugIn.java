// Stand-in for the platform's operation plug-in base: the hooks the host calls in order, the
// operation's option, entity type and result.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    protected OperateOption operateOption;
    protected MainEntityType billEntityType;
    private OperationResult operationResult = new OperationResult();

    /** Called by the host before initialize. */
    public void setContext(MainEntityType billEntityType, OperateOption operateOption) {
        this.billEntityType = billEntityType;
        this.operateOption = operateOption;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void initialize(InitOperationArgs e) {
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(BeginOperationTransactionArgs e) {
    }
}
