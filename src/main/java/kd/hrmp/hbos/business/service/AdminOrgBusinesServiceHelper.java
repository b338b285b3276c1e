package kd.hrmp.hbos.business.service;

import java.util.Date;

public class AdminOrgBusinesServiceHelper {

    public static String getAdminOrgSortCode(Long orgId) {
        throw new UnsupportedOperationException("admin orgs");
    }

    public static Date getEstablishmentDate(long adminOrgId) {
        throw new UnsupportedOperationException("positions and work roles");
    }
}
