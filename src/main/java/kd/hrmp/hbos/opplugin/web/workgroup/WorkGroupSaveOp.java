/*
 * Saves work groups through the history facade instead of a plain write. On save or saveandnew, it
 * checks whether every group in the batch is already stored and picks the modify path or the
 * first-save path for the whole batch. Each group is wrapped with an event in a history model that
 * names startdate. The entity number comes from the page model set in onAddValidators, which must
 * run before the transaction hook.
 */
package kd.hrmp.hbos.opplugin.web.workgroup;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.business.history.facade.SingleEntityHistoryFacade;
import kd.hr.hbp.common.history.model.HistoryEntityModel;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hrmp.hbos.business.service.WorkGroupHelper;
import kd.hrmp.hbos.common.model.WorkGroupPageInfoModel;
import kd.hrmp.hbos.opplugin.web.validate.WorkGroupSaveOpValidator;

/**
 * 工作组保存插件类
 */
public class WorkGroupSaveOp extends HRCoreBaseBillOp {

    /**
     * Initial list capacity only.
     */
    private static final int DEFAULT_CAPACITY = 10;
    /**
     * Filled in onAddValidators and read by saveWorkGroup for the work group entity number.
     */
    private WorkGroupPageInfoModel workGroupPageInfoModel;

    private void initWorkGroupPageInfo(WorkGroupPageInfoModel workGroupPageInfoModel) {
        this.workGroupPageInfoModel = workGroupPageInfoModel;
    }

    protected WorkGroupPageInfoModel getWorkGroupPageInfo() {
        return WorkGroupHelper.getDefaultModel();
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        initWorkGroupPageInfo(getWorkGroupPageInfo());
        // 校验交给专门的校验器进行
        e.addValidator(new WorkGroupSaveOpValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        List<String> list = new ArrayList<>(DEFAULT_CAPACITY);
        list.add("adminorg");
        list.add("startdate");
        // Makes adminorg and startdate load with the data entities; saveWorkGroup names startdate
        // in each history model.
        e.getFieldKeys().addAll(list);
    }

    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The cancel flag is set for every operation key, including keys this method does not
        // otherwise handle; saving happens only through the facade calls below.
        e.setCancelOperation(true);

        String operationKey = e.getOperationKey();
        DynamicObject[] workGroups = e.getDataEntities();
        if (HRStringUtils.equals("save", operationKey)
                || HRStringUtils.equals("saveandnew", operationKey)) {
            List<Long> ids = new ArrayList<>(workGroups.length);
            Arrays.stream(workGroups).forEach(workGroup -> ids.add(workGroup.getLong("id")));
            DynamicObject[] workGroupInfo = WorkGroupHelper.getAllGroupByGroupIds(ids);
            // All-or-nothing check: with three groups and three found, the batch is modified, but
            // if only two are found the whole batch takes the save path.
            if (ids.size() == workGroupInfo.length) {
                saveWorkGroup(workGroups, "update");
            } else {
                saveWorkGroup(workGroups, "save");
            }
        }
    }

    /**
     * 保存工作组信息
     *
     * @param workGroups
     * @param op
     */
    private void saveWorkGroup(DynamicObject[] workGroups, String op) {
        HistoryEntityModel hisEntityModel = WorkGroupHelper.structWorkGroupHistoryEntityModel();
        SingleEntityHistoryFacade facade = new SingleEntityHistoryFacade(hisEntityModel, "id");
        List<HistoryObjectInfoMdoel> modelList = new ArrayList<>(DEFAULT_CAPACITY);
        for (DynamicObject workGroup : workGroups) {
            // 组装历史数据信息
            DynamicObject event = WorkGroupHelper.operateEvent(
                    String.valueOf(workGroup.getPkValue()), "1", workGroupPageInfoModel.getWorkgroupPageNumber(), "2");
            HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(event, workGroup, "startdate");
            modelList.add(model);
        }
        if (HRStringUtils.equals(op, "save")) {
            // The save path saves and makes the history effective, while any other op value
            // modifies and makes it effective.
            facade.batchSaveAndEffectBoDataHis(modelList);
        } else {
            facade.batchModifyAndEffectBoDataHis(modelList);
        }
    }

}
