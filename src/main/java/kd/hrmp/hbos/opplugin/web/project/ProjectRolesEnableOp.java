/*
 * Enables or disables project roles. It flags the standard operation as cancelled and then writes
 * the changes itself through the history service. initialize stores a fresh role-info model. The
 * transaction step sets the enable code and a date on each role, wraps each role in a history
 * model with an event built from that role, and sends the whole list to one batch save-and-effect
 * call.
 */
package kd.hrmp.hbos.opplugin.web.project;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.InitOperationArgs;
import kd.hr.hbp.common.history.model.HistoryObjectInfoMdoel;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRCoreBaseBillOp;
import kd.hrmp.hbos.business.service.ProjectRolesEventServiceHelper;
import kd.hrmp.hbos.business.service.model.ProjectRolesEventModel;
import kd.hrmp.hbos.common.enums.BusinessStateEnum;
import kd.hrmp.hbos.common.model.ProjectRoleInfoModel;

/**
 * @desc: 项目角色启用禁用操作插件
 */
public class ProjectRolesEnableOp extends HRCoreBaseBillOp {
    /**
     * Set in initialize and read in beginOperationTransaction and getHistoryMdoels. Both of those
     * depend on initialization having run.
     */
    private ProjectRoleInfoModel projectRoleInfoModel;
    private void initProjectRoleInfo(ProjectRoleInfoModel projectRoleInfoModel){
        this.projectRoleInfoModel = projectRoleInfoModel;
    }

    /**
     * Protected so a subclass can supply a differently configured model.
     */
    protected ProjectRoleInfoModel getProjectRoleInfo(){
        return new ProjectRoleInfoModel();
    }

    /**
     * 初始化
     */
    @Override
    public void initialize(InitOperationArgs e) {
        super.initialize(e);
        initProjectRoleInfo(getProjectRoleInfo());
    }

    /**
     * 操作事务开始
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        // The operation is flagged as cancelled before the roles are persisted through the history
        // batch call below.
        e.setCancelOperation(true);
        String operateKey = e.getOperationKey();
        DynamicObject[] dataEntities = e.getDataEntities();
        List<HistoryObjectInfoMdoel> historyMdoels = getHistoryMdoels(operateKey,dataEntities);
        // The role history page number comes from the same model that is passed as the last
        // argument.
        ProjectRolesEventServiceHelper.batchSaveAndEffectDataHis(projectRoleInfoModel.getProjectRolesHisPageNumber(),historyMdoels,projectRoleInfoModel);
    }



    /**
     * 启动字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // These fields are added so that getHistoryMdoels can set enable, startdate and enddate on
        // the loaded roles.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("enable");
        fieldKeys.add("startdate");
        fieldKeys.add("enddate");
        //source来源
        fieldKeys.add("source");
    }
    /**
     * Maps each role to one history model. For "doenable" it sets the enable code and startdate,
     * and for "dodisable" the disable code and enddate. The name of the date field it set becomes
     * the history key field. Any other key returns an empty list, so the batch save gets nothing.
     * Each role gets its own new Date(), so timestamps within one batch can differ slightly.
     */
    private List<HistoryObjectInfoMdoel> getHistoryMdoels(String operateKey,DynamicObject[] projectRoles){
        List<HistoryObjectInfoMdoel> result = new ArrayList<>();
        if(HRStringUtils.equals(operateKey,"doenable")){
            Arrays.stream(projectRoles).forEach(projectRole->{
                projectRole.set("enable", BusinessStateEnum.ENABLE.getCode());
                projectRole.set("startdate",new Date());//执行日期为当前日期
                HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(ProjectRolesEventServiceHelper.getProjRolesEventModel(projectRole, ProjectRolesEventModel.getInstance("3"),projectRoleInfoModel,operateKey),projectRole, "startdate");
                result.add(model);
            });
        }else if(HRStringUtils.equals(operateKey,"dodisable")){
            Arrays.stream(projectRoles).forEach(projectRole->{
                projectRole.set("enable", BusinessStateEnum.DISABLE.getCode());
                projectRole.set("enddate",new Date());//结束日期为当前日期
                HistoryObjectInfoMdoel model = new HistoryObjectInfoMdoel(ProjectRolesEventServiceHelper.getProjRolesEventModel(projectRole,ProjectRolesEventModel.getInstance("3"),projectRoleInfoModel,operateKey),projectRole,"enddate");
                result.add(model);
            });
        }
        return result;
    }
}
