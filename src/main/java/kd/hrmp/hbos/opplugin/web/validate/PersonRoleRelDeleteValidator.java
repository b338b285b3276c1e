/*
 * On delete, reloads the person–role relations being removed and blocks, with a fatal error, each
 * one whose source is erfile and whose role createtype is "2". The message names the position from
 * the role. Other relations and other operation keys get no error.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.PersonRoleRelServiceHelper;

/**
 *
 * @description 人员角色关系 删除校验类
 */
public class PersonRoleRelDeleteValidator extends AbstractValidator {

	@Override
	public void validate() {
		ExtendedDataEntity[] datas = this.getDataEntities();
		String operationKey = getOperateKey();
		if(HRStringUtils.equals(operationKey, "delete")){
			checkCanDelete(datas);
		}
	}

	private void checkCanDelete(ExtendedDataEntity[] datas){
		// Ids are gathered into an array for the lookup, and into a map so each reloaded row can
		// be traced back to its entity; a duplicate id keeps the later entity.
		Long[] relIds = new Long[datas.length];
		int cunt = 0;
		Map<Long, ExtendedDataEntity> dataMap = new HashMap<>(datas.length);
		for (ExtendedDataEntity data : datas) {
			DynamicObject relation = data.getDataEntity();
			Long relId = relation.getLong("id");
			relIds[cunt++] = relId;
			dataMap.put(relId, data);
		}

		// Works on the stored relation rows found by these ids, not on the entities being deleted,
		// so ids with no stored row produce no error.
		DynamicObjectCollection personRoleRelDyc = PersonRoleRelServiceHelper.getRelationsByRowIds(relIds);
		for (DynamicObject personRoleRel : personRoleRelDyc) {
			Long relId = personRoleRel.getLong("id");
			String source = personRoleRel.getString("source");
			String createType = personRoleRel.getString("role.createtype");
			// Both conditions must hold; a relation from erfile whose role has any other
			// createtype can still be deleted.
			if (HRStringUtils.equals(source, "erfile") && HRStringUtils.equals(createType, "2")){
				String positionName = personRoleRel.getString("role.position.name");
				this.addFatalErrorMessage(dataMap.get(relId), String.format(ResManager.loadKDString("当前人员仍在岗位【%s】下任职，不能失效 ","PersonRoleRelDeleteValidator_0", "hrmp-hbos-opplugin"), positionName));
			}
		}
	}

}
