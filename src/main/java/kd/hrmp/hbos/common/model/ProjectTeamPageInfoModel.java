/*
 * Fixed entity numbers for project teams: base and team pages, the team structure, the history
 * entities of base and structure, the change-event entity and the team cooperation relation, plus
 * a project-role model created with each instance. There are no setters.
 */
package kd.hrmp.hbos.common.model;

public class ProjectTeamPageInfoModel {

    private String projectTeamBasePageNumber = "hbos_projteambase";

    private String projectTeamPageNumber = "hbos_projteam";

    private String projectTeamStructPageNumber = "hbos_projteamstruct";

    private String projectTeamStructHisNumber = "hbos_projteamstructhis";

    private String projectTeamBaseHisNumber = "hbos_projteambasehis";

    /**
     * A history entity type id rather than an entity number, like "1010" for admin orgs.
     */
    private String projectTeamCompHisEntity = "1020";

    private String projectTeamChgEvent = "hbos_projteamchgevent";

    /**
     * The same "hbos_teamcooprel" entity holds the admin-org reporting relations in
     * AdminOrgBillOpsTest.
     */
    private String projectTeamCoopRel = "hbos_teamcooprel";

    private ProjectRoleInfoModel projectRoleInfoModel = new ProjectRoleInfoModel();

    public String getProjectTeamBasePageNumber() {
        return projectTeamBasePageNumber;
    }

    public String getProjectTeamPageNumber() {
        return projectTeamPageNumber;
    }

    public String getProjectTeamStructPageNumber() {
        return projectTeamStructPageNumber;
    }

    public String getProjectTeamStructHisNumber() {
        return projectTeamStructHisNumber;
    }

    public String getProjectTeamBaseHisNumber() {
        return projectTeamBaseHisNumber;
    }

    public String getProjectTeamCompHisEntity() {
        return projectTeamCompHisEntity;
    }

    public String getProjectTeamChgEvent() {
        return projectTeamChgEvent;
    }

    public String getProjectTeamCoopRel() {
        return projectTeamCoopRel;
    }

    public ProjectRoleInfoModel getProjectRoleInfoModel() {
        return projectRoleInfoModel;
    }
}
