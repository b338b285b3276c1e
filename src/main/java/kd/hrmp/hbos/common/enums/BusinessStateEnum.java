package kd.hrmp.hbos.common.enums;

/**
 * Business state of a project role as its "enable" field holds it: "0" not yet enabled (the only
 * state ProjectRolesDeleteValidator lets a manual role be deleted in), "1" enabled, "2" disabled.
 */
public enum BusinessStateEnum {

    /**
     * No constant stands for "0". That state is compared as a literal.
     */
    ENABLE("1"),
    DISABLE("2");

    private final String code;

    BusinessStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
