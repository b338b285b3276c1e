package kd.hrmp.hbos.business.service.his.utils;

/**
 * The Long is boxed and lies outside the small-value cache, so compare it with equals, not ==.
 */
public class HRAdminOrgConstants {

    // Change operation put on the event of both an enable and a disable: 1070, the id the enable
    // bill carries (disable bills carry 1030 or 1040 by org type).
    public static final Long CHANGE_OPER_ENABLE_OR_DISABLE_ID = 1070L;
}
