/*
 * Applies a submitted virtual-team change bill in two steps that share one change event: the bill
 * is saved through the history facade as a new version keyed by its "chgeffdate" field, and its
 * values are then copied onto every page row of the same team. The page rows store the event's id
 * and take its modifytime. The copied fields come from the history entities registered for the
 * entity type, narrowed to fields that both the bill and the page entity have.
 */
package kd.hrmp.hbos.business.service.virtualteam;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.hr.hbp.business.history.service.HistoryEntityRegister;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hrmp.hbos.business.service.his.AdminOrgEventService;
import kd.hrmp.hbos.business.service.virtualteam.his.VirtualTeamEntityHistoryFacade;
import kd.hrmp.hbos.business.service.virtualteam.util.OrgBillConvertHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * 虚拟团队调整单提交调整：调整内容作为团队的新版本生效
 */
public class VirtTeamChangeServiceHelper {

    private static final String DEFAULT_ENTITY_TYPE = "1030";

    /**
     * 以调整单的内容生成团队的新版本，自变更生效日期（未填时为当天）起生效，原版本随之失效；
     * 记录调整事件，并把调整后的内容写回团队页面数据
     */
    public void submitAndEffectBillDyList(DynamicObject changeBill, OperateOption option, VirtTeamInfoModel model,
            String appNumber) {
        // The caller can pick the history entity type through the "entitytype" option; without it
        // "1030" is used, and the same value drives both the facade and the field lookup below.
        String entityType = option.getVariableValue("entitytype", DEFAULT_ENTITY_TYPE);
        // The event lives in the model's change-event entity and points at the bill entity, the
        // team id as business object and the change operation id.
        DynamicObject event = AdminOrgEventService.generateEventDynamicObject(model.getVirtTeamCHGEventPage(),
                changeBill.getDataEntityType().getName(), changeBill.getLong("virtteam.id"), 0L, "1",
                changeBill.getLong("changeoper.id"));
        event.set("sourceapp", appNumber);
        // 调整事件
        event.set("operatetype", "1");
        VirtualTeamEntityHistoryFacade facade = new VirtualTeamEntityHistoryFacade(entityType, "virtteam", model);
        facade.batchSaveAndEffectDataHis(Collections.singletonList(new HistoryObjectInfoMdoel(event, changeBill, "chgeffdate")));

        // 团队页面数据取调整后的值
        String billEntityNumber = changeBill.getDataEntityType().getName();
        OrgBillConvertHelper convertHelper = new OrgBillConvertHelper(entityType, billEntityNumber);
        // A LinkedHashSet keeps a field shared with several history entities from being copied
        // twice, and keeps first-seen order.
        Set<String> fields = new LinkedHashSet<>();
        for (HistoryEntityModel hisModel : HistoryEntityRegister.getEntityHistoryList(entityType)) {
            fields.addAll(convertHelper.getShareFieldList(hisModel.getHisEntityNumber()));
        }
        fields.retainAll(MetadataServiceHelper.getDataEntityType(model.getVirtualTeamPage()).getFields().keySet());
        // Without this, the team link on the page rows would be overwritten with the bill's own
        // virtteam value.
        fields.remove("virtteam");
        HRBaseServiceHelper pageHelper = new HRBaseServiceHelper(model.getVirtualTeamPage());
        DynamicObject[] pages = pageHelper.query("", new QFilter("virtteam.id", "=", changeBill.getLong("virtteam.id")).toArray());
        for (DynamicObject page : pages) {
            fields.forEach(field -> page.set(field, changeBill.get(field)));
            page.set("event", event.getLong("id"));
            page.set("eventeffectdate", changeBill.getDate("chgeffdate"));
            page.set("changeoper", changeBill.getLong("changeoper.id"));
            page.set("changedesc", changeBill.get("changedesc"));
            page.set("modifier", RequestContext.get().getUserId());
            page.set("modifytime", event.getDate("modifytime"));
        }
        pageHelper.update(pages);
    }
}
