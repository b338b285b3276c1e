/*
 * validator checks a batch of org rows, or of change bills, for a single operation and collects
 * the failures by rule key. Because the map keeps insertion order, keys come out in the order they
 * first failed. A save checks dates, parent, type pairing, name format and uniqueness, both
 * against stored orgs and against earlier rows of the batch. An enable checks the parent, a
 * disable checks enabled children and positions, and a delete checks for the root, for children
 * and for the state. Any other operation returns an empty map. An org that fails several rules is
 * listed under each of those keys.
 */
package kd.hrmp.hbos.business.service;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.business.service.position.PositionModelService;

/**
 * 行政组织业务规则校验: each rule key of the result holds the ids of the orgs failing it. A key is
 * present only when some org fails it. The ids are org ids: the "adminorg" of a bill, else the
 * row's own id.
 */
public class AdminOrgValidatorServiceHelper {

    /**
     * This is the only org allowed to have no parent on a save, and it is always flagged on a
     * delete.
     */
    private static final long ROOT_ORG_ID = 100000L;

    // hbss_adminorgtype ids: group (集团), company (公司), region (区域).
    public static final long TYPE_GROUP = 1010L;
    public static final long TYPE_COMPANY = 1020L;
    private static final long TYPE_REGION = 1030L;

    private static final String ORG_ENTITY = "hbos_adminorg";

    public static Map<String, List<Long>> validator(DynamicObject[] orgs, String operation) {
        Map<String, List<Long>> result = new LinkedHashMap<>();
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper(ORG_ENTITY);
        for (int i = 0; i < orgs.length; i++) {
            DynamicObject org = orgs[i];
            // For bill rows this yields the org the bill changes, so every rule key lists org ids.
            long orgId = getOrgId(org);
            // A value of 0 means the row has no parent.
            long parentId = org.getLong("parent.id");
            switch (operation) {
                case "save":
                    validateSave(orgs, i, orgId, parentId, orgHelper, result);
                    break;
                case "enable":
                    // A root org (parent 0) skips this check; any other org needs a parent whose
                    // enable code is "1".
                    if (parentId != 0L && !"1".equals(org.getString("parent.enable"))) {
                        add(result, "parentUnEnable", orgId);
                    }
                    break;
                case "disable":
                    // Only enabled children block a disable, whereas for a delete any child at all
                    // blocks it.
                    if (orgHelper.isExists(new QFilter[]{new QFilter("parent", "=", orgId), new QFilter("enable", "=", "1")})) {
                        add(result, "hasSubOrgs", orgId);
                    }
                    // The position entity number is looked up for each org. Positions whose enable
                    // code is "1" or "2" block the disable.
                    HRBaseServiceHelper positionHelper = new HRBaseServiceHelper(
                            PositionModelService.getPositionPageInfo().getBillEntityNumber());
                    if (positionHelper.isExists(new QFilter[]{new QFilter("adminorg", "=", orgId),
                            new QFilter("enable", "in", Arrays.asList("1", "2"))})) {
                        add(result, "hasPosition", orgId);
                    }
                    break;
                case "delete":
                    // Either the fixed root id or a missing parent marks the org as a root that
                    // cannot be deleted.
                    if (orgId == ROOT_ORG_ID || parentId == 0L) {
                        add(result, "root", orgId);
                    }
                    if (orgHelper.isExists(new QFilter("parent", "=", orgId))) {
                        add(result, "hasSubOrgs", orgId);
                    }
                    // Only a draft never enabled may be deleted.
                    if (!"A".equals(org.getString("status")) || !"2".equals(org.getString("enable"))) {
                        add(result, "status", orgId);
                    }
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    private static void validateSave(DynamicObject[] orgs, int index, long orgId, long parentId,
                                     HRBaseServiceHelper orgHelper, Map<String, List<Long>> result) {
        DynamicObject org = orgs[index];
        Date establishDate = org.getDate("establishmentdate");
        // The establishment date may be neither after the effective date nor after today; each
        // case has its own key.
        if (HRDateTimeUtils.dayAfter(establishDate, org.getDate("effdt"))) {
            add(result, "effDateAfter", orgId);
        }
        if (HRDateTimeUtils.dayAfter(establishDate, new Date())) {
            add(result, "curDateAfter", orgId);
        }
        if (parentId == 0L) {
            if (orgId != ROOT_ORG_ID) {
                add(result, "noParent", orgId);
            }
        } else {
            // A self-parent is flagged, but the checks go on, so type and date are then compared
            // against the org itself.
            if (parentId == orgId) {
                add(result, "parentSelf", orgId);
            }
            // When the parent id matches no stored org, the type and date rules are skipped.
            DynamicObject parent = orgHelper.queryOne(parentId);
            if (parent != null) {
                long type = org.getLong("adminorgtype.id");
                long parentType = parent.getLong("adminorgtype.id");
                // A group may sit only under a group or a region. A company may sit under a group,
                // a region or a company, so a company under a department-type parent fails
                // "companyValid".
                if (type == TYPE_GROUP && parentType != TYPE_GROUP && parentType != TYPE_REGION) {
                    add(result, "groupValid", orgId);
                }
                if (type == TYPE_COMPANY && parentType != TYPE_GROUP && parentType != TYPE_REGION
                        && parentType != TYPE_COMPANY) {
                    add(result, "companyValid", orgId);
                }
                // An org may not be established before its parent.
                if (HRDateTimeUtils.dayBefore(establishDate, parent.getDate("establishmentdate"))) {
                    add(result, "ESTABLISH", orgId);
                }
            }
        }
        String name = org.getString("name");
        if (name != null && name.contains("_")) {
            add(result, "errorName", orgId);
        }
        // Names must be unique among siblings under the same parent, while numbers must be unique
        // across all orgs, which is why a null parent is passed for the number check.
        if (isUsed(orgs, index, orgId, "name", name, parentId, orgHelper)) {
            add(result, "nameDuplicate", orgId);
        }
        if (isUsed(orgs, index, orgId, "number", org.getString("number"), null, orgHelper)) {
            add(result, "numberDuplicate", orgId);
        }
    }

    /**
     * Whether another stored org, or an earlier row of the batch, has the same value in the field
     * (under the same parent when a parent id is given).
     */
    private static boolean isUsed(DynamicObject[] orgs, int index, long orgId, String field, String value,
                                  Long parentId, HRBaseServiceHelper orgHelper) {
        // A missing or empty value is never counted as a duplicate.
        if (value == null || value.isEmpty()) {
            return false;
        }
        // Only earlier rows are compared. If rows 0 and 1 are both named "Sales" under the same
        // parent, this loop flags row 1 but not row 0.
        for (int i = 0; i < index; i++) {
            if (value.equals(orgs[i].getString(field))
                    && (parentId == null || parentId == orgs[i].getLong("parent.id"))) {
                return true;
            }
        }
        // Excluding the org's own id stops a re-save from matching its own stored row.
        QFilter filter = new QFilter(field, "=", value).and(new QFilter("id", "!=", orgId));
        if (parentId != null) {
            filter.and(new QFilter("parent", "=", parentId));
        }
        return orgHelper.isExists(filter);
    }

    /** The org id of an org row, or of a bill row holding its org in "adminorg". */
    private static long getOrgId(DynamicObject row) {
        // Bill entities have an "adminorg" field; org rows do not, so they fall back to their own
        // id.
        if (row.getDataEntityType().getAllFields().containsKey("adminorg")) {
            return HistoryEntityUtils.getDynamicObjectFieldId(row, "adminorg");
        }
        return row.getLong("id");
    }

    private static void add(Map<String, List<Long>> result, String key, long orgId) {
        // A list is created only on the first failure, which is why a key exists only when some
        // org has failed it.
        result.computeIfAbsent(key, k -> new ArrayList<>()).add(orgId);
    }
}
