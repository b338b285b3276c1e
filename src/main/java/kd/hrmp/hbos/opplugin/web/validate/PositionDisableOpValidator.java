/*
 * Rejects disabling positions that still hold active primary employees, or that have enabled child
 * positions which are not also being disabled in the same batch. disableChecker seeds a
 * per-position flag map with true. checkEmpList then sets flags to false and reports employee
 * conflicts. Next, disableChecker loads the enabled children of the batch positions and walks each
 * position's subtree with checkSubPositionStatus. Because that walk reads and updates the same
 * flags, checkEmpList has to run first.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;

public class PositionDisableOpValidator extends HRDataBaseValidator {

    /**
     * Supplies the bill entity number that the child-position query runs against.
     */
    private PositionPageInfoModel model;

    public PositionDisableOpValidator(PositionPageInfoModel modelInfo){
        model = modelInfo;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();
        //单据禁用
        if ("disable".equals(operateKey)){
            disableChecker(dataEntities);
        }
    }

    private void disableChecker(ExtendedDataEntity[] dataEntities){
        int arraySize = dataEntities.length;
        List<Long> positionIdList = Lists.newArrayListWithExpectedSize(arraySize);
        Map<Long,ExtendedDataEntity> dataEntityMap = Maps.newHashMapWithExpectedSize(arraySize);
        Map<Long,List<Long>> subPositionIdListMap = Maps.newHashMapWithExpectedSize(arraySize);
        Map<Long,Boolean> disableStatusMap = Maps.newHashMapWithExpectedSize(arraySize);

        Arrays.stream(dataEntities).forEach(dataEntity->{
            DynamicObject position = dataEntity.getDataEntity();
            Long positionId = position.getLong("id");
            // Every batch position starts as disable-able; only checkEmpList and
            // checkSubPositionStatus set a flag to false.
            disableStatusMap.put(positionId,true);
            dataEntityMap.put(positionId,dataEntity);
            positionIdList.add(positionId);
        });

        // 1.先查询岗位内有无关联在职任职信息
        checkEmpList(positionIdList, disableStatusMap, dataEntityMap);

        // 2.查询岗位是否存在已启用的下级岗位
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(model.getBillEntityNumber());
        // Fetches only direct children whose parent is a batch position and whose enable is "1";
        // deeper levels are reached by recursion only when those children are themselves in the
        // batch.
        QFilter idFilter = new QFilter("parent", "in", positionIdList);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObjectCollection subPositionColl = serviceHelper.queryOriginalCollection("id, parent", new QFilter[]{idFilter, enableFilter});

        subPositionColl.forEach(subPosition ->{
            Long positionId =  subPosition.getLong("parent");
            Long subPositionId =  subPosition.getLong("id");
            List<Long> subPositionIdList = subPositionIdListMap.get(positionId);
            // The first child seen for a parent gets a new list; later children are appended to
            // the same list.
            if (subPositionIdList ==null){
                subPositionIdList = Lists.newArrayListWithExpectedSize(arraySize);
            }
            subPositionIdList.add(subPositionId);
            subPositionIdListMap.put(positionId,subPositionIdList);
        });

        positionIdList.forEach(positionId->{
            // A position already failed by checkEmpList also returns false here, so it receives
            // this second message as well.
            Boolean result =checkSubPositionStatus(positionIdList,positionId,disableStatusMap,subPositionIdListMap);
            if(!result){
                ExtendedDataEntity dataEntity = dataEntityMap.get(positionId);
                String msg = ResManager.loadKDString("存在已启用的下级岗位，不能禁用！", "PositionDisableOpValidator_0", "hrmp-hbos-opplugin");
                this.addFatalErrorMessage(dataEntity,msg);
            }
        });
    }

    /**
     * Returns true only if the position is in the batch, is not already failed, and every enabled
     * child passes recursively. For example, when disabling P with enabled child C: if C is also
     * in the batch and has no employees and no enabled children, P passes; if C is not in the
     * batch, C fails the first test, so P is marked false and rejected.
     */
    private Boolean checkSubPositionStatus(List<Long> positionIdList,Long positionId,
                                        Map<Long,Boolean> disableStatusMap,
                                        Map<Long,List<Long>> subPositionIdListMap){
        // 岗位不在本次禁用列表中，或已判定为不能禁用，就判断为失败
        if(!positionIdList.contains(positionId)|| !disableStatusMap.get(positionId)){
            return false;
        }
        List<Long> subPositionIdList = subPositionIdListMap.get(positionId);
        if (subPositionIdList!=null){
            for(Long subPositionId:subPositionIdList){
                if (!checkSubPositionStatus(positionIdList,subPositionId,disableStatusMap,subPositionIdListMap)){
                    // Records the failure so later walks that reach this position stop at the
                    // first test.
                    disableStatusMap.put(positionId,false);
                    return false;
                }
            }
        }
        return true;
    }

    private void checkEmpList(List<Long> positionIdList,
                              Map<Long,Boolean> disableStatusMap,
                              Map<Long,ExtendedDataEntity> dataEntityMap){

        // Employment records with isprimary true and businessstatus "1" count as active employees
        // on the position.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("haos_positionemplist");
        QFilter positionFilter = new QFilter("position", "in", positionIdList);
        QFilter isprimaryFilter = new QFilter("isprimary", "=", Boolean.TRUE);
        QFilter statusFilter = new QFilter("businessstatus", "=", "1");
        DynamicObjectCollection results = serviceHelper.queryOriginalCollection("position", new QFilter[]{positionFilter,isprimaryFilter,statusFilter});
        results.forEach(result->{
            Long positionId = result.getLong("position");
            disableStatusMap.put(positionId,false);
        });

        // At this point only positions with such records are false, so each gets the employee
        // message once, even when several records match it.
        disableStatusMap.forEach((positionId,status)->{
            if(!status){
                ExtendedDataEntity dataEntity = dataEntityMap.get(positionId);
                String msg = ResManager.loadKDString("当前岗位下还有在职员工，不能禁用！", "PositionDisableOpValidator_1", "hrmp-hbos-opplugin");
                this.addFatalErrorMessage(dataEntity,msg);
            }
        });
    }
}
