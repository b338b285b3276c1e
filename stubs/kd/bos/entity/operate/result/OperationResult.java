// Stand-in for the platform's operation result: success and messages.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success = true;
    private final List<OperateErrorInfo> allErrorOrValidateInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<OperateErrorInfo> getAllErrorOrValidateInfo() {
        return allErrorOrValidateInfo;
    }

    public void mergeOperateResult(OperationResult other) {
        if (other != null) {
            allErrorOrValidateInfo.addAll(other.getAllErrorOrValidateInfo());
            success = success && other.isSuccess();
        }
    }
}
