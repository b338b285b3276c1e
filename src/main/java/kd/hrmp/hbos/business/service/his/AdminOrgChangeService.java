package kd.hrmp.hbos.business.service.his;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.service.AdminOrgValidatorServiceHelper;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;

/**
 * Checks on a batch of admin org change bills against the stored orgs; each returns the bills
 * concerned.
 */
public class AdminOrgChangeService {

    /**
     * Used only when a check is passed a null model.
     */
    private final AdminOrgPageInfoModel model;

    public AdminOrgChangeService(AdminOrgPageInfoModel model) {
        this.model = model;
    }

    /** The bills giving their org another parent than its current one. */
    public List<DynamicObject> judgeOrgChangeParent(AdminOrgPageInfoModel model, List<DynamicObject> bills) {
        return bills.stream().filter(bill -> {
            DynamicObject org = storedOrg(model, orgId(bill));
            // A bill whose org id is 0 or not stored never counts as a parent change.
            return org != null && org.getLong("parent.id") != bill.getLong("parent.id");
        }).collect(Collectors.toList());
    }

    /** The bills whose org is disabled. */
    public List<DynamicObject> judgeOrgStatusDisabled(AdminOrgPageInfoModel model, List<DynamicObject> bills) {
        return bills.stream().filter(bill -> {
            DynamicObject org = storedOrg(model, orgId(bill));
            // Enable "0" marks a disabled org. Orgs that are not found are not listed.
            return org != null && "0".equals(org.getString("enable"));
        }).collect(Collectors.toList());
    }

    /**
     * The bills putting an org below company level under a parent of another company. A group or
     * a company is its own company and may move anywhere.
     */
    public List<DynamicObject> judgeCrossCompanyDyList(AdminOrgPageInfoModel model, List<DynamicObject> bills) {
        return bills.stream().filter(bill -> {
            if (isCompanyLevel(bill)) {
                return false;
            }
            DynamicObject org = storedOrg(model, orgId(bill));
            // The bill's company wins. The stored org's company is used only when the bill has
            // none (0).
            long orgCompany = bill.getLong("company.id") != 0L ? bill.getLong("company.id")
                    : org == null ? 0L : org.getLong("company.id");
            DynamicObject parent = storedOrg(model, bill.getLong("parent.id"));
            // A group or company parent is its own company, so its id is used. Any other parent
            // gives its company field.
            long parentCompany = parent == null ? 0L : isCompanyLevel(parent) ? parent.getLong("id") : parent.getLong("company.id");
            // An unknown company on either side (0) never counts. Example: org company 100 under a
            // parent of company 200 is listed; 100 under 100 is not.
            return orgCompany != 0L && parentCompany != 0L && orgCompany != parentCompany;
        }).collect(Collectors.toList());
    }

    private static boolean isCompanyLevel(DynamicObject org) {
        long type = org.getLong("adminorgtype.id");
        return type == AdminOrgValidatorServiceHelper.TYPE_GROUP || type == AdminOrgValidatorServiceHelper.TYPE_COMPANY;
    }

    private static long orgId(DynamicObject bill) {
        return HistoryEntityUtils.getDynamicObjectFieldId(bill, "adminorg");
    }

    /**
     * Queries once per call, so a bill costs up to two queries. Id 0 returns null without a query.
     */
    private DynamicObject storedOrg(AdminOrgPageInfoModel model, long orgId) {
        // The passed model wins over the one given to the constructor.
        String orgEntity = (model == null ? this.model : model).getAdminOrgPageNumber();
        return orgId == 0L ? null : new HRBaseServiceHelper(orgEntity).queryOne(orgId);
    }
}
