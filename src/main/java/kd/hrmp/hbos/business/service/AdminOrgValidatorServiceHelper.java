package kd.hrmp.hbos.business.service;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class AdminOrgValidatorServiceHelper {

    public static Map<String, List<Long>> validator(DynamicObject[] orgs, String operation) {
        throw new UnsupportedOperationException("admin orgs");
    }
}
