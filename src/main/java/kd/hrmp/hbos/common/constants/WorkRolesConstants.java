/*
 * Holds one role-type id constant, 1010.
 */
package kd.hrmp.hbos.common.constants;

public class WorkRolesConstants {

    public static final Long ROLETYPE_CHARGE = 1010L;
}
