/*
 * Holds one fixed entity number, of project-role relations.
 */
package kd.hrmp.hbos.common.model;

public class ReportingRelationModel {

    private String entityNumber = "hbos_projrolerelation";

    public String getEntityNumber() {
        return entityNumber;
    }
}
