/*
 * Fixed entity and form numbers used by work roles, including the forms of admin orgs, project
 * teams and virtual teams.
 */
package kd.hrmp.hbos.common.model;

public class WorkRolesPageInfoModel {

    private String workRolesPageNumber = "hbos_workroles";

    /**
     * Holds an entity number, not a numeric type id like the "1010" in AdminOrgPageInfoModel.
     */
    private String hisEntityTypeId = "hbos_workroleshis";

    /**
     * The admin-org page, not the "hbos_adminorgbill" bill entity.
     */
    private String adminOrgBillFormId = "hbos_adminorg";

    private String projectTeamQueryPageNumber = "hbos_projteambase";

    private String virtualTeamBillFormId = "hbos_virtteambase";

    public String getWorkRolesPageNumber() {
        return workRolesPageNumber;
    }

    public String getHisEntityTypeId() {
        return hisEntityTypeId;
    }

    public String getAdminOrgBillFormId() {
        return adminOrgBillFormId;
    }

    public String getProjectTeamQueryPageNumber() {
        return projectTeamQueryPageNumber;
    }

    public String getVirtualTeamBillFormId() {
        return virtualTeamBillFormId;
    }
}
