package kd.hrmp.hbos.business.service.his.utils;

import kd.bos.dataentity.OperateOption;

public class OpInvocationParams {

    private final String fromService;

    private OpInvocationParams(String fromService) {
        this.fromService = fromService;
    }

    public static OpInvocationParams create(OperateOption option) {
        return new OpInvocationParams((String) option.getVariables().getOrDefault("fromservice", "no"));
    }

    public boolean isFromService() {
        return !"no".equals(fromService);
    }

    public boolean isSelfCall() {
        return !isFromService();
    }
}
