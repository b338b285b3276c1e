/*
 * Two static steps run in order around one operation on a batch of orgs.
 * beforeExecuteOperationTransaction screens each org and hands back the passing org ids together
 * with the ids of the sync records it stored for them. beginOperationTransaction later takes those
 * record ids as its recLogIds argument. On a save, an org's sort code is built from its parent's
 * stored sort code, so a parent's struct row has to exist before its children's rows can carry the
 * full chain.
 */
package kd.hrmp.hbos.business.service;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.common.model.AdminOrgOperationResultModel;

/**
 * Service steps of an admin org operation. Each org is synchronised to the platform's
 * organisation: the step before the transaction checks that it can be and prepares a sync record
 * (haos_syncbosorgrec, status "0"); the step in the transaction completes the records (status "1")
 * and keeps the org's struct row (parent and sort code) in step with a save or a delete.
 */
public class AdminOrgOperateServiceHelper {

    private static final String ORG_ENTITY = "hbos_adminorg";
    private static final String STRUCT_ENTITY = "hbos_adminstruct";
    /**
     * Rows in this entity are what the two steps share: the first step creates them and the second
     * finds them again by id.
     */
    private static final String SYNC_RECORD_ENTITY = "haos_syncbosorgrec";

    /**
     * Any operation other than save, enable or disable has no check here, so every org passes; a
     * delete, for example, just gets a record.
     */
    public static AdminOrgOperationResultModel beforeExecuteOperationTransaction(DynamicObject[] orgs, String operation) {
        AdminOrgOperationResultModel result = new AdminOrgOperationResultModel();
        HRBaseServiceHelper orgHelper = new HRBaseServiceHelper(ORG_ENTITY);
        String reason = null;
        for (DynamicObject org : orgs) {
            long orgId = org.getLong("id");
            String orgReason = null;
            // An empty number skips the lookup. The id != orgId term keeps an org that already
            // holds its own number from clashing with itself.
            if ("save".equals(operation) && HRStringUtils.isNotEmpty(org.getString("number"))
                    && orgHelper.isExists(new QFilter("number", "=", org.getString("number")).and("id", "!=", orgId))) {
                orgReason = ResManager.loadKDString("编码已被其他行政组织使用，不能同步为业务组织。", "AdminOrgOperateServiceHelper_0", "hrmp-hbos-business");
            } else if ("enable".equals(operation) && "1".equals(org.getString("enable"))) {
                orgReason = ResManager.loadKDString("行政组织已是启用状态。", "AdminOrgOperateServiceHelper_1", "hrmp-hbos-business");
            } else if ("disable".equals(operation) && !"1".equals(org.getString("enable"))) {
                orgReason = ResManager.loadKDString("只有已启用的行政组织可以禁用。", "AdminOrgOperateServiceHelper_2", "hrmp-hbos-business");
            }
            if (orgReason != null) {
                // Keeps only the most recent failing org's reason; it is used for key 0 below.
                reason = orgReason;
                result.getFaildOrgIdList().add(orgId);
                result.getErrorMessageMap().put(orgId, org.getString("name") + ": " + orgReason);
            } else {
                result.getSuccessOrgIdList().add(orgId);
                // The record is saved at once, outside the later transaction, with status "0".
                result.getRecLogIdList().add(saveRecord(orgId, operation, "0"));
            }
        }
        // Each operation has one reason to fail, so when every org fails they share it.
        if (result.getSuccessOrgIdList().isEmpty() && reason != null) {
            // Key 0 is not an org id. If, for example, two orgs both fail an enable, the map holds
            // each org's own "name: reason" entry plus 0 mapped to the bare reason.
            result.getErrorMessageMap().put(0L, reason);
        }
        return result;
    }

    /**
     * A delete drops every struct row of each org. Any other operation writes no struct rows and
     * only completes the records.
     */
    public static void beginOperationTransaction(DynamicObject[] orgs, String operation, List<Long> recLogIds) {
        if ("save".equals(operation)) {
            for (DynamicObject org : orgs) {
                saveStruct(org);
            }
        } else if ("delete".equals(operation)) {
            for (DynamicObject org : orgs) {
                long orgId = org.getLong("id");
                new HRBaseServiceHelper(STRUCT_ENTITY).deleteByFilter(new QFilter[]{new QFilter("adminorg", "=", orgId)});
            }
        }
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper(SYNC_RECORD_ENTITY);
        // Only records that are found get updated; an id with no stored record is passed over.
        DynamicObject[] records = recordHelper.query("id,status", new QFilter[]{new QFilter("id", "in", recLogIds)});
        for (DynamicObject record : records) {
            record.set("status", "1");
        }
        recordHelper.save(records);
    }

    /** A new org starts as a saved draft pending enable; its struct row follows its parent. */
    private static void saveStruct(DynamicObject org) {
        long orgId = org.getLong("id");
        // A null result means the org is not stored yet. Only on that first save are an empty
        // status and an empty enable code filled in; stored orgs keep theirs.
        if (new HRBaseServiceHelper(ORG_ENTITY).queryOne(orgId) == null) {
            if (HRStringUtils.isEmpty(org.getString("status"))) {
                org.set("status", "A");
            }
            if (HRStringUtils.isEmpty(org.getString("enable"))) {
                org.set("enable", "2");
            }
        }
        HRBaseServiceHelper structHelper = new HRBaseServiceHelper(STRUCT_ENTITY);
        // An existing struct row is reused, so each org keeps a single row; a new one gets a
        // generated id and the org link.
        DynamicObject struct = structHelper.queryOne("id", new QFilter("adminorg", "=", orgId));
        if (struct == null) {
            struct = structHelper.generateEmptyDynamicObject();
            struct.set("id", ORM.create().genLongId(STRUCT_ENTITY));
            struct.set("adminorg", orgId);
        }
        long parentId = org.getLong("parent.id");
        String index = HRStringUtils.fixNumber(org.getLong("index"), 3);
        // With index 12 and a parent whose sort code is "007", the result is "007!012". A root org
        // (parent id 0), or a parent with no stored sort code, gives just the formatted index.
        String parentSortCode = parentId == 0L ? null : AdminOrgBusinesServiceHelper.getAdminOrgSortCode(parentId);
        struct.set("parent", parentId);
        struct.set("sortcode", parentSortCode == null ? index : parentSortCode + "!" + index);
        structHelper.saveOne(struct);
    }

    /**
     * Creates and saves a single record straight away, stamped with the current time, and returns
     * the generated id so the caller can collect it.
     */
    private static long saveRecord(long orgId, String operation, String status) {
        HRBaseServiceHelper recordHelper = new HRBaseServiceHelper(SYNC_RECORD_ENTITY);
        DynamicObject record = recordHelper.generateEmptyDynamicObject();
        long id = ORM.create().genLongId(SYNC_RECORD_ENTITY);
        record.set("id", id);
        record.set("adminorg", orgId);
        record.set("operatetype", operation);
        record.set("status", status);
        record.set("createtime", new Date());
        recordHelper.saveOne(record);
        return id;
    }
}
