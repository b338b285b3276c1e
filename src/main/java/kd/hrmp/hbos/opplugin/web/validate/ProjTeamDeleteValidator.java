/*
 * Blocks deletion of system preset project team records. validate collects the ids of all
 * submitted entities and runs one query on the validator's own entity for those ids with
 * issyspreset equal to 1. It then maps each returned row back to its submitted entity by id. Each
 * match gets an error naming the record, so non-preset records in the same batch are left alone.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;

/**
 * @description:删除操作校验器
 */
public class ProjTeamDeleteValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // An empty or missing batch returns before any query is built.
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        List<Long> idList = this.getIdListByDataEntity(dataEntities);
        DynamicObject[] dynObjects = this.queryPresetDynamicObjects(idList);
        for (int i = 0; i < dynObjects.length; i++) {
            // The query returns only id and name, so the error has to be attached by finding the
            // submitted entity with the same id.
            ExtendedDataEntity dataEntity = this.getExtendedDataEntityById(dynObjects[i].getLong("id"));
            this.addErrorMessage(dataEntity, dynObjects[i].getString("name") + " " + ResManager.loadKDString("不可删除系统预置数据！", "ProjTeamDeleteValidator_0",
                    "hrmp-hbos-opplugin", new Object[0]));
        }
    }

    /**
     * 通过实体获取Id列表
     *
     * @param dataEntities 实体对象
     * @return id列表
     */
    private List<Long> getIdListByDataEntity(ExtendedDataEntity[] dataEntities) {
        List<Long> idList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            // This cast expects the id property to hold a Long.
            Long basedataId = (Long) dynamicObject.get("id");
            idList.add(basedataId);
        }

        return idList;
    }

    /**
     * 查询预置数据
     *
     * @param idList id列表
     * @return 预置数据
     */

    private DynamicObject[] queryPresetDynamicObjects(List<Long> idList) {
        QFilter idFilter = new QFilter("id", QCP.in, idList);
        // Only rows flagged as preset (value 1) are returned, so the loop in validate runs once
        // per preset record in the batch.
        QFilter presetFilter = new QFilter("issyspreset", QCP.equals, 1);
        QFilter[] dataFilterArray = new QFilter[]{idFilter, presetFilter};

        // entityKey is inherited from AbstractValidator, so the query targets whatever entity this
        // validator is registered on.
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.entityKey);
        return serviceHelper.queryOriginalArray("id,name",dataFilterArray);
    }

    /**
     * 根据id获取扩展数据实体
     *
     * @param id 数据id
     * @return 扩展数据实体，未找到时为null
     */
    private ExtendedDataEntity getExtendedDataEntityById(Long id) {
        // Reads the inherited dataEntities field and does a linear search, so the total cost grows
        // with preset rows times submitted entities.
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject dynamicObject = dataEntity.getDataEntity();
            Long basedataId = dynamicObject.getLong("id");
            if (basedataId.compareTo(id) == 0) {
                return dataEntity;
            }
        }

        // Returned when no submitted entity has the id, which the query's id filter is meant to
        // rule out.
        return null;
    }
}
