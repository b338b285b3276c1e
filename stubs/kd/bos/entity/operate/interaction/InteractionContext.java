// Stand-in for the platform's interaction context: the messages a confirmation shows.
package kd.bos.entity.operate.interaction;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class InteractionContext {

    private final List<OperateErrorInfo> operateInfos = new ArrayList<>();

    public void addOperateInfo(OperateErrorInfo info) {
        operateInfos.add(info);
    }

    public List<OperateErrorInfo> getOperateInfos() {
        return operateInfos;
    }
}
