/*
 * Applies project team adjustment bills by copying the fields the bill entity shares with the team
 * base entity onto each team and onto every page row of that team. The bills are then saved, the
 * team versions are written with their events, and the page rows are updated, in that order.
 */
package kd.hrmp.hbos.business.service.projectteam;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.facade.EntityHistoryFacade;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hrmp.hbos.business.service.his.AdminOrgEventService;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * Project team adjustments (change bills).
 */
public class ProjTeamServiceHelper {

    /**
     * The version's effective date is read from the team after the copy, so it is the bill's date
     * whenever the bill also has this field.
     */
    private static final String EFFECT_DATE = "startdate";

    /**
     * Submits the adjustment bills and puts them into effect: each team gets a new current version
     * from the bill's effective date, with the bill's values and a change event, and its page rows
     * take the new values.
     */
    public void submitAndEffectBillDyList(BeginOperationTransactionArgs e, OperateOption option,
            ProjectTeamPageInfoModel model) {
        DynamicObject[] bills = e.getDataEntities();
        // Needed before bills[0] below; an empty batch saves nothing.
        if (bills.length == 0) {
            return;
        }
        // The field list comes from the first bill, so every bill in the batch must be of the same
        // entity.
        String billEntity = bills[0].getDataEntityType().getName();
        List<String> shared = HistoryEntityUtils.getFieldsNameList(billEntity);
        // Intersection of field names: bill fields {name, startdate, changeoper} and team fields
        // {name, startdate, number} leave {name, startdate} to copy.
        shared.retainAll(HistoryEntityUtils.getFieldsNameList(model.getProjectTeamBasePageNumber()));
        HRBaseServiceHelper baseHelper = new HRBaseServiceHelper(model.getProjectTeamBasePageNumber());
        HRBaseServiceHelper pageHelper = new HRBaseServiceHelper(model.getProjectTeamPageNumber());
        List<HistoryObjectInfoMdoel> versions = new ArrayList<>(bills.length);
        List<DynamicObject> pageRows = new ArrayList<>();
        for (DynamicObject bill : bills) {
            DynamicObject team = baseHelper.queryOne(bill.getLong("projteam.id"));
            shared.forEach(f -> team.set(f, bill.get(f)));
            DynamicObject event = AdminOrgEventService.generateEventDynamicObject(model.getProjectTeamChgEvent(),
                    model.getProjectTeamBasePageNumber(), team.getLong("id"), 0L, "1", bill.getLong("changeoper.id"));
            event.set("sourceapp", ((MainEntityType) bill.getDataEntityType()).getAppId());
            event.set("operatetype", "2");
            versions.add(new HistoryObjectInfoMdoel(event, team, EFFECT_DATE));
            // Each page row of the team takes the same copied values.
            for (DynamicObject page : pageHelper.loadDynamicObjectArray(new QFilter("projteam.id", "=", team.getLong("id")).toArray())) {
                shared.forEach(f -> page.set(f, bill.get(f)));
                pageRows.add(page);
            }
        }
        new HRBaseServiceHelper(billEntity).save(bills);
        new EntityHistoryFacade(model.getProjectTeamCompHisEntity(), "id").batchSaveAndEffectDataHis(versions);
        pageHelper.update(pageRows.toArray(new DynamicObject[0]));
    }
}
