/*
 * On save, rejects a group member record when any row in entryentity has no start date. Each
 * entity gets at most one error, and other operation keys pass through with no checks.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * @className: GroupPersonOpValidaor.java
 * @description: 小组成员操作校验器
 */
public class GroupPersonOpValidaor extends AbstractValidator {

	@Override
	public void validate() {
        String operationKey = getOperateKey();
        ExtendedDataEntity[] datas = this.getDataEntities();
        // Only save is checked; any other key adds no errors.
        if(HRStringUtils.equals("save", operationKey)){
        	for (ExtendedDataEntity data : datas) {
        		checkStartDate(data);
        	}
        }
	}
	
	private void checkStartDate(ExtendedDataEntity data) {
		DynamicObject dataEntity = data.getDataEntity();
		DynamicObjectCollection ebtryEbtity = dataEntity.getDynamicObjectCollection("entryentity");
		for(DynamicObject entry:ebtryEbtity) {
			Date startdate = entry.getDate("startdate");
			if(null == startdate) {
				addErrorMessage(data, ResManager.loadKDString("小组成员加入日期不能为空", "GroupPersonOpValidaor_0", "hrmp-hbos-opplugin"));
				// Returns on the first empty date, so an entity with several such rows still gets
				// a single message.
				return;
			}
		}
	}
	
}
