/*
 * Collects the outcome of an admin-org operation per org: ids that succeeded, ids that failed, an
 * error message per org id and ids of log records. Each collection starts empty and there are no
 * setters, so callers fill them through the returned references.
 */
package kd.hrmp.hbos.common.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AdminOrgOperationResultModel {

    private List<Long> successOrgIdList = new ArrayList<>();

    private List<Long> faildOrgIdList = new ArrayList<>();

    private Map<Long, String> errorMessageMap = new HashMap<>();

    private List<Long> recLogIdList = new ArrayList<>();

    public List<Long> getSuccessOrgIdList() {
        return successOrgIdList;
    }

    public List<Long> getFaildOrgIdList() {
        return faildOrgIdList;
    }

    public Map<Long, String> getErrorMessageMap() {
        return errorMessageMap;
    }

    public List<Long> getRecLogIdList() {
        return recLogIdList;
    }
}
