/*
 * Prepares fields for a virtual-team enable or disable operation, then cancels the platform's
 * default processing in the transaction. The listed keys are loaded into each data entity before
 * validation and the later operation steps. Because beginOperationTransaction cancels the
 * operation, this plugin itself writes nothing.
 */
package kd.hrmp.hbos.opplugin.web.virtualteam;

import java.util.List;

import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;

/**
 * @Description 启停用操作插件
 */
public class VirtTeamEnableOp extends HRDataBaseOp {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args){

        // Adding keys to the platform's list makes those fields available on the data entities
        // handed to later steps.
        List<String> fieldKeys = args.getFieldKeys();
        fieldKeys.add("startdate");
        fieldKeys.add("parent");
        fieldKeys.add("virtteam");
        fieldKeys.add("enable");
        fieldKeys.add("status");
        fieldKeys.add("structnumber");
        fieldKeys.add("belongadminorg");
        fieldKeys.add("establishmentdate");
        fieldKeys.add("index");
        fieldKeys.add("description");
        fieldKeys.add("disbanddate");
        fieldKeys.add("issyspreset");
        fieldKeys.add("creator");
        fieldKeys.add("createtime");
        fieldKeys.add("modifier");
        fieldKeys.add("modifytime");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e){
        // 取消原有业务逻辑
        e.setCancelOperation(true);
    }
}
