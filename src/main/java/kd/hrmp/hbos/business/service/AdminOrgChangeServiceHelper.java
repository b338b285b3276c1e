package kd.hrmp.hbos.business.service;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.his.AdminOrgEventService;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.utils.OpInvocationParams;
import kd.hrmp.hbos.common.model.AdminOrgPageInfoModel;

/**
 * Moves admin org change bills through their states (billstatus "A" saved, "B" submitted, "C"
 * audited, "D" discarded). An audited bill takes effect: it becomes a new version of its org
 * (the current one from its effective date, or a pending one when that date is still to come,
 * effectstatus "1" or "0") with its change event.
 */
public class AdminOrgChangeServiceHelper {

    private final OpInvocationParams params;
    private AdminOrgValidContext context;

    public AdminOrgChangeServiceHelper(OpInvocationParams params) {
        this.params = params;
    }

    /** The context of the rules the bills passed; may be null. */
    public void setContext(AdminOrgValidContext context) {
        this.context = context;
    }

    /**
     * Goes from saved straight to audited, skipping the submitted state.
     */
    public void submitAndEffectBillDyList(AdminOrgPageInfoModel model, DynamicObject[] bills) {
        checkStatus(bills, "A");
        effect(bills);
    }

    public void submitBillDyList(AdminOrgPageInfoModel model, DynamicObject[] bills) {
        checkStatus(bills, "A");
        save(bills, "B");
    }

    public void auditPassBillDyList(DynamicObject[] bills) {
        checkStatus(bills, "B");
        effect(bills);
    }

    public void unSubmitBillDyList(DynamicObject[] bills) {
        checkStatus(bills, "B");
        save(bills, "A");
    }

    public void discardBillDyList(DynamicObject[] bills) {
        // Only saved or submitted bills can be discarded; audited ones cannot.
        checkStatus(bills, "AB");
        save(bills, "D");
    }

    private void effect(DynamicObject[] bills) {
        List<HistoryObjectInfoMdoel> currentModels = new ArrayList<>();
        List<HistoryObjectInfoMdoel> pendingModels = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // One change event per bill, tied to the bill and its change operator.
            DynamicObject event = AdminOrgEventService.generateEventDynamicObject(params.getEventEntityNumber(),
                    params.getBillEntityNumber(), bill.getLong("id"), 0L, "C", bill.getLong("changeoper.id"));
            HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(event, bill, "effdt");
            // An effective date after today makes the version pending; today or earlier takes
            // effect now.
            boolean pending = HRDateTimeUtils.dayAfter(bill.getDate("effdt"), new Date());
            // Set before the history writes and the final save, so both see the bill's effect
            // status.
            bill.set("effectstatus", pending ? "0" : "1");
            (pending ? pendingModels : currentModels).add(model);
        }
        EntityHistoryFacade facade = new EntityHistoryFacade(params.getEntityType(), "adminorg");
        // The facade is not called for an empty group.
        if (!currentModels.isEmpty()) {
            facade.batchSaveAndEffectDataHis(currentModels);
        }
        if (!pendingModels.isEmpty()) {
            facade.batchAddNewDataHis(pendingModels);
        }
        // The bills are marked audited only after both history writes.
        save(bills, "C");
    }

    private void save(DynamicObject[] bills, String billStatus) {
        for (DynamicObject bill : bills) {
            bill.set("billstatus", billStatus);
        }
        // All bills are saved in one call after their status is set.
        new HRBaseServiceHelper(params.getBillEntityNumber()).save(bills);
    }

    /** Every bill must be in one of the given states; a bill without a state is saved ("A"). */
    private static void checkStatus(DynamicObject[] bills, String allowed) {
        for (DynamicObject bill : bills) {
            String status = bill.getString("billstatus");
            // The allowed codes are single letters tested by containment, so "AB" admits A or B.
            if (!allowed.contains(HRStringUtils.isEmpty(status) ? "A" : status)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据%s的状态不允许此操作。",
                        "AdminOrgChangeServiceHelper_0", "hrmp-hbos-business"), bill.getString("billno")));
            }
        }
    }
}
