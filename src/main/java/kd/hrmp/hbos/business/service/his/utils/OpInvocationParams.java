/*
 * Reads four variables once from the option into final fields, and each falls back to a fixed
 * default when its key is absent. The getters return these values. isFromService and isSelfCall
 * always give opposite answers.
 */
package kd.hrmp.hbos.business.service.his.utils;

import kd.bos.dataentity.OperateOption;

/**
 * The operate option variables an admin org change runs with, taken when it is created.
 */
public class OpInvocationParams {

    private final String fromService;
    private final String billEntityNumber;
    private final String eventEntityNumber;
    private final String entityType;

    private OpInvocationParams(OperateOption option) {
        // Any value other than "no" counts as a call from a service. A key present with a null
        // value stays null, and that also counts as from a service. A value that is not a String
        // fails the cast here.
        this.fromService = (String) option.getVariables().getOrDefault("fromservice", "no");
        this.billEntityNumber = (String) option.getVariables().getOrDefault("billentitynumber", "haos_orgchangebill");
        this.eventEntityNumber = (String) option.getVariables().getOrDefault("eventEntityNumber", "haos_orgbillchgevent");
        this.entityType = (String) option.getVariables().getOrDefault("entitytype", "1010");
    }

    public static OpInvocationParams create(OperateOption option) {
        return new OpInvocationParams(option);
    }

    public boolean isFromService() {
        return !"no".equals(fromService);
    }

    public boolean isSelfCall() {
        return !isFromService();
    }

    public String getBillEntityNumber() {
        return billEntityNumber;
    }

    public String getEventEntityNumber() {
        return eventEntityNumber;
    }

    public String getEntityType() {
        return entityType;
    }
}
