package kd.hrmp.hbos.business.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class AdminOrgBusinesServiceHelper {

    public static String getAdminOrgSortCode(Long orgId) {
        throw new UnsupportedOperationException("admin orgs");
    }

    /** The admin org's establishment date, or null when the org or its date is missing. */
    public static Date getEstablishmentDate(long adminOrgId) {
        DynamicObject org = new HRBaseServiceHelper("hbos_adminorg").queryOne("establishmentdate", adminOrgId);
        return org == null ? null : org.getDate("establishmentdate");
    }
}
