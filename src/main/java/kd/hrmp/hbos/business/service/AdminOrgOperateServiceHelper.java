package kd.hrmp.hbos.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbos.common.model.AdminOrgOperationResultModel;

public class AdminOrgOperateServiceHelper {

    public static AdminOrgOperationResultModel beforeExecuteOperationTransaction(DynamicObject[] orgs, String operation) {
        throw new UnsupportedOperationException("admin orgs");
    }

    public static void beginOperationTransaction(DynamicObject[] orgs, String operation, List<Long> recLogIds) {
        throw new UnsupportedOperationException("admin orgs");
    }
}
