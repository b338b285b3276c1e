/*
 * Immutable holder of a single event code, created only through getInstance since the constructor
 * is private.
 */
package kd.hrmp.hbos.business.service.model;

public class ProjectRolesEventModel {

    private final String code;

    private ProjectRolesEventModel(String code) {
        this.code = code;
    }

    public static ProjectRolesEventModel getInstance(String code) {
        return new ProjectRolesEventModel(code);
    }

    public String getCode() {
        return code;
    }
}
