/*
 * Blocks saving a virtual-team role when nothing meaningful has changed. It gets the role's field
 * names from the history utilities and loads the stored row by the current entity's id. Fields in
 * the ignore list, such as modifier, times and version, are skipped. Each remaining field's stored
 * and current values are normalized by ChangeUtils and compared; the first difference lets the
 * save through.
 */
package kd.hrmp.hbos.opplugin.validator.virtualteam;

import com.google.common.collect.Lists;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hrmp.hbos.business.service.virtualteam.util.ChangeUtils;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

public class VirtteamRolesChangeValidator extends AbstractValidator{
    protected VirtTeamInfoModel virtTeamInfoModel;
    public VirtteamRolesChangeValidator(VirtTeamInfoModel virtTeamInfoModel) {
        this.virtTeamInfoModel = virtTeamInfoModel;
    }

    @Override
    public void validate() {
        ExtendedDataEntity dataEntityExt = this.getDataEntities()[0];
        // Only the first entity of the batch is compared.
        validateDataIsChange(dataEntityExt,dataEntityExt.getDataEntity().getLong("id"));
    }
    private void validateDataIsChange(ExtendedDataEntity dataEntityExt,Long id){
        List<String> fieldsNameList = HistoryEntityUtils.getFieldsNameList(virtTeamInfoModel.getVirtTeamRolesPage());
        // The field list is joined into the select string, so the stored row has every field that
        // the loop reads.
        String fieldsNameString = ChangeUtils.changeListToString(fieldsNameList);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamRolesPage());
        QFilter entityFilter = new QFilter("id", "=",id);
        DynamicObject storedRole = serviceHelper.queryOne(fieldsNameString, new QFilter[]{entityFilter});
        List<String> ignoreKeys = getIgnoreKeys();
        // When no stored row exists, the loop is skipped and the "no change" error is still added.
        if(storedRole != null ){
            DynamicObject currentRole = dataEntityExt.getDataEntity();
            //任一非忽略字段有变化即视为已变更
            for (String fieldname : fieldsNameList){
                if(ignoreKeys.contains(fieldname)){
                    continue;
                }
                // Multilingual values are normalized before they are compared.
                Object oldValue = ChangeUtils.handleILocaleString(storedRole.get(fieldname));
                Object newValue = ChangeUtils.handleILocaleString(currentRole.get(fieldname));
                if(!ChangeUtils.compareObject(oldValue,newValue)){
                    return;
                }
            }
        }
        // This is reached only when every compared field is equal, or when there is no stored row.
        this.addErrorMessage(dataEntityExt, ResManager.loadKDString("未发生数据变更","VirtteamRolesChangeValidator_0","hrmp-hbos-opplugin"));
    }

    /**
     * Lists the audit, version and change-note fields that do not count as a change.
     */
    private List<String> getIgnoreKeys(){
        List<String> keyList = Lists.newArrayListWithExpectedSize(10);
        keyList.add("vid");
        keyList.add("modifytime");
        keyList.add("modifier");
        keyList.add("changeoper");
        keyList.add("changedesc");
        keyList.add("creator");
        keyList.add("createtime");

        return  keyList;
    }
}
