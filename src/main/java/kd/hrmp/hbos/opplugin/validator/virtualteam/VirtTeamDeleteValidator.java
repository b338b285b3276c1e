/*
 * Blocks the deletion of system-preset records of the validator's entity. The ids of every entity
 * in the operation are collected and queried for rows with issyspreset equal to 1. Each preset row
 * adds one error, prefixed with its name, to the operation entity found by its id. An empty batch
 * returns before any query.
 */
package kd.hrmp.hbos.opplugin.validator.virtualteam;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;

/**
 * 删除前置校验
 */
public class VirtTeamDeleteValidator extends AbstractValidator {
	@Override
	public void validate() {
		final ExtendedDataEntity[] dataEntities = getDataEntities();
		if (HRArrayUtils.isEmpty(dataEntities)) {
			return;
		}
		List<Long> idList = getIdListByDataEntity(dataEntities);
		final DynamicObject[] dynObjects = queryPresetDynamicObjects(idList);
		for (int i = 0; i < dynObjects.length; i++) {
			ExtendedDataEntity dataEntity = getExtendedDataEntityById(dynObjects[i].getLong("id"));
			addErrorMessage(dataEntity, dynObjects[i].getString("name") + " " + ResManager.loadKDString("不可删除系统预置数据！", "VirtTeamDeleteValidator_0", "hrmp-hbos-opplugin"));
		}
	}

	private List<Long> getIdListByDataEntity(final ExtendedDataEntity[] dataEntities) {
		final List<Long> idList = new ArrayList<>(dataEntities.length);
		for (final ExtendedDataEntity dataEntity : dataEntities) {
			final DynamicObject dynamicObject = dataEntity.getDataEntity();
			// The cast needs the id property to hold a Long value.
			final Long basedataId = (Long) dynamicObject.get("id");
			idList.add(basedataId);
		}
		return idList;
	}

	private DynamicObject[] queryPresetDynamicObjects(List<Long> idList) {
		QFilter idFilter = new QFilter("id", "in", idList);
		// Only preset rows come back, so records that are not preset get no message.
		QFilter issyspreset = new QFilter("issyspreset", "=", 1);
		final QFilter[] dataFilterArray = {idFilter, issyspreset};
		final HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.entityKey);
		// Only id and name are loaded: the id to find the operation entity, and the name for the
		// message.
		return serviceHelper.queryOriginalArray("id,name", dataFilterArray);
	}

	private ExtendedDataEntity getExtendedDataEntityById( Long id) {
		for (final ExtendedDataEntity dataEntity : this.dataEntities) {
			final DynamicObject dynamicObject = dataEntity.getDataEntity();
			final Long basedataId = dynamicObject.getLong("id");
			if (basedataId.compareTo(id) == 0) {
				return dataEntity;
			}
		}
		// Returns null when no operation entity has the id; each queried row came from the
		// operation's own ids, so a match is expected.
		return null;
	}
}
