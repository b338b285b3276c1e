/*
 * One context serves one bill and its chain of rules. Each rule reads the page model from here and
 * appends to the same error list, so the messages from every rule collect in one place.
 */
package kd.hrmp.hbos.business.service.his;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.hrmp.hbos.business.service.his.utils.OpInvocationParams;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;

/**
 * What the rules of one admin org change bill run with, and the errors they find.
 */
public class AdminOrgValidContext {

    private final OpInvocationParams opInvocationParams;
    /**
     * There is no add method: rules add to the list this getter returns.
     */
    private final List<String> errorList = new ArrayList<>();
    private Map<String, Object> operateOptionMap;
    /**
     * Starts as a new model, so rules get a model even when the setter is never called.
     */
    private AdminOrgPageInfoModel adminOrgPageInfoModel = new AdminOrgPageInfoModel();

    public AdminOrgValidContext(OpInvocationParams opInvocationParams) {
        this.opInvocationParams = opInvocationParams;
    }

    public void setOperateOptionMap(Map<String, Object> operateOptionMap) {
        this.operateOptionMap = operateOptionMap;
    }

    public void setAdminOrgPageInfoModel(AdminOrgPageInfoModel adminOrgPageInfoModel) {
        this.adminOrgPageInfoModel = adminOrgPageInfoModel;
    }

    public AdminOrgPageInfoModel getAdminOrgPageInfoModel() {
        return adminOrgPageInfoModel;
    }

    public List<String> getErrorList() {
        return errorList;
    }
}
