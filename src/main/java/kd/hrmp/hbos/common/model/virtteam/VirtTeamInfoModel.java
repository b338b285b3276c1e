/*
 * Fixed entity numbers for virtual teams: base, team page, structure, roles and change events.
 */
package kd.hrmp.hbos.common.model.virtteam;

public class VirtTeamInfoModel {

    private String virtTeamBasePage = "hbos_virtteambase";

    /**
     * VirtTeamChangeServiceHelper copies changed bill fields onto rows of this entity.
     */
    private String virtualTeamPage = "hbos_virtteam";

    private String virtTeamStructPage = "hbos_virtteamstruct";

    private String virtTeamRolesPage = "hbos_virtteamroles";

    /**
     * Entity in which VirtTeamChangeServiceHelper creates its change event.
     */
    private String virtTeamCHGEventPage = "hbos_virtteamchgevent";

    public String getVirtTeamBasePage() {
        return virtTeamBasePage;
    }

    public String getVirtualTeamPage() {
        return virtualTeamPage;
    }

    public String getVirtTeamStructPage() {
        return virtTeamStructPage;
    }

    public String getVirtTeamRolesPage() {
        return virtTeamRolesPage;
    }

    public String getVirtTeamCHGEventPage() {
        return virtTeamCHGEventPage;
    }
}
