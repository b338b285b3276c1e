// Stand-in for the HR base layer's history facade. For each entity registered under the history
// type id it keeps the business object's current values in the entity's own row and one history
// row per version (bo, bsed, bsled, datastatus "0" pending / "1" current / "2" closed); the change
// event row of each request is stored too.
package kd.hr.hbp.business.history.facade;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.time.DateUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.DataStore;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;

public class EntityHistoryFacade {

    private static final String NEW_CURRENT = "newcurrent";
    private static final String CURRENT = "current";
    private static final String MODIFY = "modify";
    private static final String NEW_PENDING = "newpending";
    private static final String PENDING = "pending";

    private final List<HistoryEntityModel> models;
    private final String boIdField;

    public EntityHistoryFacade(String historyEntityTypeId, String boIdField) {
        this(HistoryEntityRegister.getEntityHistoryList(historyEntityTypeId), boIdField);
    }

    protected EntityHistoryFacade(List<HistoryEntityModel> models, String boIdField) {
        this.models = models;
        this.boIdField = boIdField;
    }

    /** New business objects, effective from their date. */
    public void batchSaveAndEffectBoDataHis(List<HistoryObjectInfoMdoel> list) {
        write(list, NEW_CURRENT, models);
    }

    /** A new current version of existing business objects; the previous one is closed. */
    public void batchSaveAndEffectDataHis(List<HistoryObjectInfoMdoel> list) {
        write(list, CURRENT, models);
    }

    /** The same for the registration of the given history entity. */
    public void batchSaveAndEffectDataHis(String hisEntityNumber, List<HistoryObjectInfoMdoel> list) {
        List<HistoryEntityModel> chosen = HistoryEntityRegister.getAll().stream()
                .filter(model -> model.getHisEntityNumber().equals(hisEntityNumber)).limit(1).toList();
        write(list, CURRENT, chosen.isEmpty() ? models : chosen);
    }

    /** The current version of existing business objects revised in place. */
    public void batchModifyAndEffectBoDataHis(List<HistoryObjectInfoMdoel> list) {
        write(list, MODIFY, models);
    }

    /** New business objects whose only version is pending. */
    public void batchAddNewBoDataHis(List<HistoryObjectInfoMdoel> list) {
        write(list, NEW_PENDING, models);
    }

    /** A pending version of existing business objects. */
    public void batchAddNewDataHis(List<HistoryObjectInfoMdoel> list) {
        write(list, PENDING, models);
    }

    /** Every version of the business objects removed. */
    public void batchPhysicalDeletionDataHis(List<Long> boIds) {
        for (HistoryEntityModel model : models) {
            for (DynamicObject his : DataStore.query(model.getHisEntityNumber(), new QFilter("bo", "in", boIds).toArray())) {
                DataStore.remove(model.getHisEntityNumber(), DynamicObject.toLong(his.getPkValue()));
            }
        }
    }

    private void write(List<HistoryObjectInfoMdoel> list, String mode, List<HistoryEntityModel> chosen) {
        for (HistoryObjectInfoMdoel info : list) {
            DynamicObject row = info.getModifiedDynObj();
            Date date = row.getDate(info.getPrepareEffectDateFieldName());
            date = HRDateTimeUtils.getTrancateDateFromDate(date == null ? new Date() : date);
            long boId = HistoryEntityUtils.getDynamicObjectFieldId(row, boIdField);
            if (boId == 0L) {
                boId = DataStore.newId();
                row.set(boIdField.endsWith(".id") ? boIdField.substring(0, boIdField.length() - 3) : boIdField, boId);
            }
            if (info.getEventDynObj() != null) {
                DataStore.put(info.getEventDynObj());
            }
            for (HistoryEntityModel model : chosen) {
                writeVersion(model, row, boId, date, mode);
            }
        }
    }

    private static void writeVersion(HistoryEntityModel model, DynamicObject row, long boId, Date date, String mode) {
        DynamicObject bo = boRow(model, row, boId);
        String hisEntity = model.getHisEntityNumber();
        QFilter ofBo = new QFilter("bo", "=", boId);
        List<DynamicObject> current = DataStore.query(hisEntity, new QFilter[]{ofBo, new QFilter("datastatus", "=", "1")});
        if (MODIFY.equals(mode) && !current.isEmpty()) {
            DynamicObject his = current.get(0);
            copy(bo, his);
            DataStore.put(his);
        } else {
            boolean pending = NEW_PENDING.equals(mode) || PENDING.equals(mode);
            if (!pending) {
                for (DynamicObject his : current) {
                    his.set("datastatus", "2");
                    his.set("bsled", DateUtils.addDays(date, -1));
                    DataStore.put(his);
                }
            }
            DynamicObject his = new DynamicObject(MetadataServiceHelper.getDataEntityType(hisEntity));
            copy(bo, his);
            his.set("bo", boId);
            his.set("bsed", date);
            his.set("bsled", endDate());
            his.set("datastatus", pending ? "0" : "1");
            DataStore.put(his);
        }
        if (!PENDING.equals(mode)) {
            DataStore.put(bo);
        }
    }

    /** The business object's own row with the modified row's values. */
    private static DynamicObject boRow(HistoryEntityModel model, DynamicObject row, long boId) {
        MainEntityType type = MetadataServiceHelper.getDataEntityType(model.getEntityNumber());
        String boField = model.getBoField();
        DynamicObject bo;
        if (boField == null) {
            bo = DataStore.load(model.getEntityNumber(), boId);
        } else {
            List<DynamicObject> rows = DataStore.query(model.getEntityNumber(), new QFilter(boField, "=", boId).toArray());
            bo = rows.isEmpty() ? null : rows.get(0);
        }
        if (bo == null) {
            bo = new DynamicObject(type);
            if (boField == null) {
                bo.set("id", boId);
            } else {
                bo.set(boField, boId);
            }
        }
        for (String field : type.getFields().keySet()) {
            if (!field.equals(boField) && row.getValues().containsKey(field)) {
                bo.set(field, row.get(field));
            }
        }
        return bo;
    }

    private static void copy(DynamicObject from, DynamicObject to) {
        from.getValues().forEach((key, value) -> {
            if (!"id".equals(key)) {
                to.set(key, value);
            }
        });
    }

    private static Date endDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }
}
