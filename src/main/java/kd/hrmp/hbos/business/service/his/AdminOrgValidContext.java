package kd.hrmp.hbos.business.service.his;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.hrmp.hbos.business.service.his.utils.OpInvocationParams;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;

public class AdminOrgValidContext {

    private final OpInvocationParams opInvocationParams;
    private final List<String> errorList = new ArrayList<>();
    private Map<String, Object> operateOptionMap;
    private AdminOrgPageInfoModel adminOrgPageInfoModel;

    public AdminOrgValidContext(OpInvocationParams opInvocationParams) {
        this.opInvocationParams = opInvocationParams;
    }

    public void setOperateOptionMap(Map<String, Object> operateOptionMap) {
        this.operateOptionMap = operateOptionMap;
    }

    public void setAdminOrgPageInfoModel(AdminOrgPageInfoModel adminOrgPageInfoModel) {
        this.adminOrgPageInfoModel = adminOrgPageInfoModel;
    }

    public List<String> getErrorList() {
        return errorList;
    }
}
