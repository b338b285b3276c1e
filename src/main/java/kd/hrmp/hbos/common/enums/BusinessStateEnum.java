package kd.hrmp.hbos.common.enums;

public enum BusinessStateEnum {

    ENABLE("1"),
    DISABLE("0");

    private final String code;

    BusinessStateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
