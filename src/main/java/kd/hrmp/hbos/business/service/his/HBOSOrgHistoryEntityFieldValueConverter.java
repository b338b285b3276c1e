package kd.hrmp.hbos.business.service.his;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;

/**
 * Turns the current versions of orgs kept under a history entity type into rows of a bill entity.
 */
public class HBOSOrgHistoryEntityFieldValueConverter {

    private final String entityTypeId;
    private final String boField;

    /**
     * Instances are not cached; getInstance builds a new one on every call.
     */
    private HBOSOrgHistoryEntityFieldValueConverter(String entityTypeId, String boField) {
        this.entityTypeId = entityTypeId;
        this.boField = boField;
    }

    public static HBOSOrgHistoryEntityFieldValueConverter getInstance(String entityTypeId, String boField) {
        return new HBOSOrgHistoryEntityFieldValueConverter(entityTypeId, boField);
    }

    /**
     * One new bill row per org holding the values of the org's current version in every entity
     * registered under the type (fields the bill has), and the org in the bo field.
     */
    public List<DynamicObject> assembleHistoryDynamicObjectToDynamicObject(String billEntityNumber, List<Long> orgIds) {
        // Every history entity registered under the type adds its values to each bill row.
        List<HistoryEntityModel> models = HistoryEntityRegister.getEntityHistoryList(entityTypeId);
        MainEntityType billType = MetadataServiceHelper.getDataEntityType(billEntityNumber);
        // One row per id in the order given; a repeated id gives a repeated row.
        List<DynamicObject> bills = new ArrayList<>(orgIds.size());
        for (Long orgId : orgIds) {
            DynamicObject bill = new DynamicObject(billType);
            // When two entities share a field name, the later entity's value overwrites the
            // earlier one.
            for (HistoryEntityModel model : models) {
                DynamicObject version = currentVersion(model, orgId);
                // An entity with neither a current version nor a row for the org adds nothing.
                if (version == null) {
                    continue;
                }
                for (String field : HistoryEntityUtils.getFieldsNameList(version.getDataEntityType())) {
                    // Null values are skipped, so they never clear a value taken from an earlier
                    // entity. Fields the bill type lacks are dropped.
                    if (version.get(field) != null && billType.getAllFields().containsKey(field)) {
                        bill.set(field, version.get(field));
                    }
                }
            }
            // Set after the copy, so the org id wins over any copied field of the same name.
            bill.set(boField, orgId);
            bills.add(bill);
        }
        return bills;
    }

    private static DynamicObject currentVersion(HistoryEntityModel model, Long orgId) {
        // Datastatus "1" picks the org's current version.
        DynamicObject version = new HRBaseServiceHelper(model.getHisEntityNumber()).queryOne("",
                new QFilter[]{new QFilter("bo", "=", orgId), new QFilter("datastatus", "=", "1")});
        if (version != null) {
            return version;
        }
        // An org written without history holds its current values in its own row only.
        HRBaseServiceHelper helper = new HRBaseServiceHelper(model.getEntityNumber());
        // Without a bo field, the org id is the row's own id.
        return model.getBoField() == null ? helper.queryOne(orgId)
                : helper.queryOne("", new QFilter(model.getBoField(), "=", orgId));
    }
}
