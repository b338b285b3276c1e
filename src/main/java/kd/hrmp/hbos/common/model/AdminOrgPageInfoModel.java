/*
 * Carries the entity and page numbers that admin-org operations address, each with a default that
 * a setter can replace. The defaults mix "hbos_" and "haos_" entities: the org and its bill are
 * hbos, while the change bill, history and change-event entities are haos, the names
 * AdminOrgBillOpsTest reads from.
 */
package kd.hrmp.hbos.common.model;

import java.util.Map;

public class AdminOrgPageInfoModel {

    private String billEntityNumber = "hbos_adminorgbill";

    /**
     * A history entity type id, not an entity number, in the same form as "1020" in
     * ProjectTeamPageInfoModel and "1030" in VirtTeamChangeServiceHelper.
     */
    private String hisEntityTypeId = "1010";

    private String adminOrgPageNumber = "hbos_adminorg";

    /**
     * Fields without a default, such as this one, stay null until their setter is called.
     */
    private String adminStructPageNumber;

    private WorkRolesPageInfoModel workRolesPageInfoModel;

    private PositionPageInfoModel positionPageInfoModel;

    private Map<String, String> relatePageIdMap;

    private String adminSelectorgtype;

    /**
     * The change-bill form, distinct from the "hbos_adminorgbill" entity in billEntityNumber.
     */
    private String adminOrgchangeBillPageNumber = "haos_orgchangebill";

    /**
     * History entity of admin orgs, whose rows AdminOrgBillOpsTest keys by bo, the org id.
     */
    private String adminorgHisPageNumber = "haos_adminorghis";

    private String adminstructhisPageNumber;

    /**
     * Entity of change events; in AdminOrgBillOpsTest an event row's sourcebo carries the id of
     * the bill it belongs to.
     */
    private String orgbillchgeventPageNumber = "haos_orgbillchgevent";

    public String getBillEntityNumber() {
        return billEntityNumber;
    }

    public void setBillEntityNumber(String billEntityNumber) {
        this.billEntityNumber = billEntityNumber;
    }

    public String getHisEntityTypeId() {
        return hisEntityTypeId;
    }

    public void setHisEntityTypeId(String hisEntityTypeId) {
        this.hisEntityTypeId = hisEntityTypeId;
    }

    public String getAdminOrgPageNumber() {
        return adminOrgPageNumber;
    }

    public void setAdminOrgPageNumber(String adminOrgPageNumber) {
        this.adminOrgPageNumber = adminOrgPageNumber;
    }

    public void setAdminStructPageNumber(String adminStructPageNumber) {
        this.adminStructPageNumber = adminStructPageNumber;
    }

    public void setWorkRolesPageInfoModel(WorkRolesPageInfoModel workRolesPageInfoModel) {
        this.workRolesPageInfoModel = workRolesPageInfoModel;
    }

    public void setPositionPageInfoModel(PositionPageInfoModel positionPageInfoModel) {
        this.positionPageInfoModel = positionPageInfoModel;
    }

    public void setRelatePageIdMap(Map<String, String> relatePageIdMap) {
        this.relatePageIdMap = relatePageIdMap;
    }

    public void setAdminSelectorgtype(String adminSelectorgtype) {
        this.adminSelectorgtype = adminSelectorgtype;
    }

    public String getAdminOrgchangeBillPageNumber() {
        return adminOrgchangeBillPageNumber;
    }

    public void setAdminOrgchangeBillPageNumber(String adminOrgchangeBillPageNumber) {
        this.adminOrgchangeBillPageNumber = adminOrgchangeBillPageNumber;
    }

    public String getAdminorgHisPageNumber() {
        return adminorgHisPageNumber;
    }

    public void setAdminorgHisPageNumber(String adminorgHisPageNumber) {
        this.adminorgHisPageNumber = adminorgHisPageNumber;
    }

    public void setAdminstructhisPageNumber(String adminstructhisPageNumber) {
        this.adminstructhisPageNumber = adminstructhisPageNumber;
    }

    public String getOrgbillchgeventPageNumber() {
        return orgbillchgeventPageNumber;
    }

    public void setOrgbillchgeventPageNumber(String orgbillchgeventPageNumber) {
        this.orgbillchgeventPageNumber = orgbillchgeventPageNumber;
    }
}
