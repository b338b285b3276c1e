/*
 * Id constants for the admin-org team type and the normal org type, both 1010.
 */
package kd.hrmp.hbos.common.constants;

public class HBOSAdminOrgConstants {

    public static final Long ORGTEAM_TEAMTYPE_ADMINORG = 1010L;

    public static final Long ORGTEAM_ORGTYPE_NORMAL = 1010L;
}
