/*
 * Deletes positions by plugging into the platform's delete operation. Validation is swapped: a
 * position-specific validator is added and the platform's base-data delete validator is taken out.
 * Inside the operation transaction, only for the "delete" key, it removes in turn the position
 * descriptions, the linked work roles, and then the position history and change records, all
 * matched by the ids of the selected positions. The operation is then flagged cancelled whatever
 * its key.
 */
package kd.hrmp.hbos.opplugin.web;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.operation.validate.BaseDataDeleteValidator;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.business.service.WorkRoleServiceHelper;
import kd.hrmp.hbos.business.service.position.PositionModelService;
import kd.hrmp.hbos.business.service.position.PositionServiceHelper;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;
import kd.hrmp.hbos.opplugin.web.validate.PositionDeleteOpValidator;

/**
 * @desc 岗位删除
 */
public class PositionDeleteOp extends HRDataBaseOp {

    /**
     * 获取岗位多版本模型
     *
     * @return 岗位多版本模型
     */
    protected PositionPageInfoModel getModelInfo() {
        return PositionModelService.getPositionPageInfo();
    }

    /**
     * 构建发前 准备属性字段
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds "parent" to the field keys the operation loads for its data entities.
        List<String> fieldKeys = e.getFieldKeys();
        fieldKeys.add("parent");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PositionDeleteOpValidator());

        // 去掉平台BD删除校验器
        List<AbstractValidator> validators = e.getValidators();
        AbstractValidator deleteValidator = null;
        // The loop only remembers the last matching validator, and removal waits until after the
        // loop because removing from the list inside a for-each over it would throw
        // ConcurrentModificationException.
        for (AbstractValidator validator : validators) {
            if (validator instanceof BaseDataDeleteValidator) {
                deleteValidator = validator;
            }
        }
        // If no BaseDataDeleteValidator was registered, the list is left unchanged.
        if (deleteValidator != null) {
            validators.remove(deleteValidator);
        }
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);
        String operationKey = e.getOperationKey();
        DynamicObject[] positions = e.getDataEntities();

        // Descriptions and work roles are deleted before the positions themselves, with everything
        // running in the same transaction begun by the superclass.
        if (HRStringUtils.equals(operationKey, "delete")) {
            // 删除岗位描述信息
            deletePositionDesc(positions);
            // 删除岗位角色
            deleteWorkRole(positions);
            // 删除岗位
            deletePosition(positions);
        }

        // This line is outside the key check, so an operation with any other key is also flagged
        // cancelled, with no deletes done.
        e.setCancelOperation(true);
    }

    /**
     * 删除岗位描述信息
     *
     * @param positions 岗位头
     */
    private void deletePositionDesc(DynamicObject[] positions) {
        // Ids are read from each entity's "id" field, so positions {3, 7} give the filter position
        // in (3, 7) on haos_positiondesc.
        List<Long> ids = Arrays.stream(positions).map(p -> p.getLong("id")).collect(Collectors.toList());
        QFilter positionFilter = new QFilter("position", "in", ids);
        DeleteServiceHelper.delete("haos_positiondesc", new QFilter[]{positionFilter});
    }

    /**
     * 删除岗位
     *
     * @param positions 岗位头
     */
    private void deletePosition(DynamicObject[] positions) {
        List<Long> boList = Arrays.stream(positions).map(p -> p.getLong("id")).collect(Collectors.toList());

        // History is removed through the multi-version model that getModelInfo returns.
        PositionServiceHelper.deletePositionHis(boList, getModelInfo());

        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_positionchangered");
        QFilter positionFilter = new QFilter("position", "in", boList);
        // Change records for the same positions are then deleted by the same in-filter.
        serviceHelper.deleteByFilter(new QFilter[]{positionFilter});
    }

    /**
     * 删除岗位角色
     *
     * @param positions 岗位头
     */
    private void deleteWorkRole(DynamicObject[] positions) {
        List<Long> boList = Arrays.stream(positions).map(p -> p.getLong("id")).collect(Collectors.toList());
        List<Long> roleIds = WorkRoleServiceHelper.getRoleIdsByPositionIds(boList);
        // When no roles are linked to these positions, the delete call is skipped.
        if (!CollectionUtils.isEmpty(roleIds)) {
            WorkRoleServiceHelper.deleteWorkRoles(roleIds);
        }
    }
}
