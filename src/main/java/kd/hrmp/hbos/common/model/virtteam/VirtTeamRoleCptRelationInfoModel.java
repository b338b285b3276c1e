/*
 * Holds one fixed entity number, of virtual-team role relations.
 */
package kd.hrmp.hbos.common.model.virtteam;

public class VirtTeamRoleCptRelationInfoModel {

    private String pageVirtRoleRelation = "hbos_virtrolerelation";

    public String getPageVirtRoleRelation() {
        return pageVirtRoleRelation;
    }
}
