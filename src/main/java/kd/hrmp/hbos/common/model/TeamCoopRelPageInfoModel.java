/*
 * Names the admin-org entity as the team side of cooperation relations and "establishmentdate" as
 * its effective-date column.
 */
package kd.hrmp.hbos.common.model;

import kd.bos.dataentity.resource.ResManager;

public class TeamCoopRelPageInfoModel {

    /**
     * Loaded through ResManager as each instance is built, so the name follows the language in use
     * at that moment.
     */
    private String modelName = ResManager.loadKDString("行政组织", "TeamCoopRelPageInfoModel_0", "hrmp-hbos-common");

    private String orgTeamEntityNumber = "hbos_adminorg";

    private String orgTeamEffectDateCol = "establishmentdate";

    public String getModelName() {
        return modelName;
    }

    public String getOrgTeamEntityNumber() {
        return orgTeamEntityNumber;
    }

    public String getOrgTeamEffectDateCol() {
        return orgTeamEffectDateCol;
    }
}
