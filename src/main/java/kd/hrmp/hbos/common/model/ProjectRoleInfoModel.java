/*
 * Fixed entity numbers for project roles: the role page, its history entity and its change-event
 * entity, the latter two named as the page name plus a suffix.
 */
package kd.hrmp.hbos.common.model;

public class ProjectRoleInfoModel {

    private String projectRolesPageNumber = "hbos_projectroles";

    private String projectRolesHisPageNumber = "hbos_projectroleshis";

    private String projectRolesChgEventPageNumber = "hbos_projectroleschgevent";

    public String getProjectRolesPageNumber() {
        return projectRolesPageNumber;
    }

    public String getProjectRolesHisPageNumber() {
        return projectRolesHisPageNumber;
    }

    public String getProjectRolesChgEventPageNumber() {
        return projectRolesChgEventPageNumber;
    }
}
