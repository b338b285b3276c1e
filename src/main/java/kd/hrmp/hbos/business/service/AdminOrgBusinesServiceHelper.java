package kd.hrmp.hbos.business.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminOrgBusinesServiceHelper {

    /** The stored sort code of the org's struct row (e.g. "007!012"), or null when it has none. */
    public static String getAdminOrgSortCode(Long orgId) {
        // The struct row is found by the org it belongs to, not by its own id.
        DynamicObject struct = new HRBaseServiceHelper("hbos_adminstruct")
                .queryOne("sortcode", new QFilter("adminorg", "=", orgId));
        return struct == null ? null : struct.getString("sortcode");
    }

    /** The admin org's establishment date, or null when the org or its date is missing. */
    public static Date getEstablishmentDate(long adminOrgId) {
        // Only the establishment date is loaded, and the org is looked up by its own id.
        DynamicObject org = new HRBaseServiceHelper("hbos_adminorg").queryOne("establishmentdate", adminOrgId);
        return org == null ? null : org.getDate("establishmentdate");
    }
}
