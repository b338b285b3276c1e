/*
 * Validates admin organization rows on the save operation by passing all of them to a shared
 * validator service in one call and turning the returned id lists into messages on the matching
 * rows. validate acts only on the "save" key. saveValidate overwrites each row's adminorg field
 * with its id, indexes the rows by that id and then reads the result map rule by rule. Date,
 * parent and type rules add ordinary errors, while duplicate-name, duplicate-number and bad-name
 * rules add fatal errors. Every flagged row has its bill number cleared before its message is
 * added.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hrmp.hbos.business.service.AdminOrgValidatorServiceHelper;

public class AdminOrgBillSaveValidator extends AbstractValidator {


    private static Log logger = LogFactory.getLog(AdminOrgBillSaveValidator.class);

    @Override
    public void validate() {
        // 执行实体，后台得到数据包
        ExtendedDataEntity[] dataEntities = this.getDataEntities();

        // 执行操作标识
        String operateKey = this.getOperateKey();
        // Other operation keys pass without checks.
        switch (operateKey) {
            case "save":
                saveValidate(dataEntities);
                break;
            default:
                break;
        }
    }

    private void saveValidate(ExtendedDataEntity[] dataEntities) {

        // count fills adminObjs in input order, so the array lines up with dataEntities one to
        // one.
        int count = 0;
        DynamicObject[] adminObjs = new DynamicObject[dataEntities.length];
        Map<Long, DynamicObject> orgObjMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        Map<Long, ExtendedDataEntity> orgEntityMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject orgObj = dataEntity.getDataEntity();
            // The adminorg field is overwritten with the id read from it, so the service receives
            // plain ids, and that id becomes the key for both lookup maps.
            Long orgId = HistoryEntityUtils.getDynamicObjectFieldId(orgObj, "adminorg");
            orgObj.set("adminorg", orgId);
            adminObjs[count++] = orgObj;

            // Rows sharing an adminorg id overwrite each other in both maps, so only the last such
            // row receives the messages for that id.
            orgEntityMap.put(orgId, dataEntity);
            orgObjMap.put(orgId, orgObj);
        }
        // The result maps rule keys to lists of failing adminorg ids; each list is read by key
        // below, and a null list is skipped by the helpers.
        Map<String, List<Long>> result = AdminOrgValidatorServiceHelper.validator(adminObjs, "save");
        // Writes the full result at error level on every save.
        logger.error(result.toString());
        List<Long> effDateAfters = result.get("effDateAfter");
        List<Long> curDateAfters = result.get("curDateAfter");
        List<Long> noParentIds = result.get("noParent");
        List<Long> selfIds = result.get("parentSelf");
        List<Long> groupIds = result.get("groupValid");
        List<Long> companyIds = result.get("companyValid");
        List<Long> numberDumplicIds = result.get("numberDuplicate");
        List<Long> nameDuplicateIds = result.get("nameDuplicate");
        List<Long> errorNameIds = result.get("errorName");
        List<Long> estalishmentErrorOrgIds = result.get("ESTABLISH");// 组织成立日期早于上级成立日期

        String message = ResManager.loadKDString("组织成立日期不能晚于生效日期，请重新输入！", "AdminOrgSaveOpValidator_5", "hrmp-hbos-opplugin");
        addErrorMessageInfo(effDateAfters, message, orgEntityMap, orgObjMap);
        message = ResManager.loadKDString("组织成立日期不能早于上级成立日期，请重新输入！", "AdminOrgSaveOpValidator_23", "hrmp-hbos-opplugin");
        addErrorMessageInfo(estalishmentErrorOrgIds, message, orgEntityMap, orgObjMap);
        message = ResManager.loadKDString("组织成立日期不能晚于当前日期，请重新输入！", "AdminOrgSaveOpValidator_6", "hrmp-hbos-opplugin");
        addErrorMessageInfo(curDateAfters, message, orgEntityMap, orgObjMap);
        message = ResManager.loadKDString("上级组织不能为空！", "AdminOrgSaveOpValidator_8", "hrmp-hbos-opplugin");
        addErrorMessageInfo(noParentIds, message, orgEntityMap, orgObjMap);
        message = ResManager.loadKDString("组织上级不能为自身！", "AdminOrgSaveOpValidator_7", "hrmp-hbos-opplugin");
        addErrorMessageInfo(selfIds, message, orgEntityMap, orgObjMap);
        // The first format argument names the type being checked and the remaining ones the
        // allowed parent types, filling the %s slots in order.
        message = String.format(ResManager.loadKDString("行政组织类型%s的上级行政组织类型只能为%s、%s，请重新输入！", "AdminOrgSaveOpValidator_18", "hrmp-hbos-opplugin"),
                ResManager.loadKDString("集团", "AdminOrgSaveOpValidator_9", "hrmp-hbos-opplugin"),
                ResManager.loadKDString("集团", "AdminOrgSaveOpValidator_9", "hrmp-hbos-opplugin"),
                ResManager.loadKDString("区域", "AdminOrgSaveOpValidator_10", "hrmp-hbos-opplugin"));
        addErrorMessageInfo(groupIds, message, orgEntityMap, orgObjMap);
        message = String.format(ResManager.loadKDString("行政组织类型%s的上级行政组织类型只能为%s、%s、%s，请重新输入！", "AdminOrgSaveOpValidator_19", "hrmp-hbos-opplugin"),
                ResManager.loadKDString("公司", "AdminOrgSaveOpValidator_11", "hrmp-hbos-opplugin"),
                ResManager.loadKDString("集团", "AdminOrgSaveOpValidator_9", "hrmp-hbos-opplugin"),
                ResManager.loadKDString("区域", "AdminOrgSaveOpValidator_10", "hrmp-hbos-opplugin"),
                ResManager.loadKDString("公司", "AdminOrgSaveOpValidator_11", "hrmp-hbos-opplugin"));
        addErrorMessageInfo(companyIds, message, orgEntityMap, orgObjMap);
        message = ResManager.loadKDString("行政组织【%s】下已经存在重名的行政组织，请重新输入！", "AdminOrgSaveOpValidator_20", "hrmp-hbos-opplugin");
        // Handled inline because the message needs the parent's name: its %s is filled from
        // parent.name of the stored row, and the error is fatal.
        if (nameDuplicateIds != null) {
            for (Long orgId : nameDuplicateIds) {
                ExtendedDataEntity dataEntity = orgEntityMap.get(orgId);
                DynamicObject adminorg = orgObjMap.get(orgId);
                String parentName = adminorg.getString("parent.name");
                dataEntity.setBillNo(null);
                addFatalErrorMessage(dataEntity, String.format(message, parentName));
            }
        }

        message = ResManager.loadKDString("编码重复，请重新输入！", "AdminOrgSaveOpValidator_24", "hrmp-hbos-opplugin");
        addFatalErrorMessageInfo(numberDumplicIds, message, orgEntityMap, orgObjMap);
        message = ResManager.loadKDString("名称不能包含_保留字符，请重新输入！", "AdminOrgSaveOpValidator_22", "hrmp-hbos-opplugin");
        addFatalErrorMessageInfo(errorNameIds, message, orgEntityMap, orgObjMap);
    }

    /**
     * Looks up each listed id in orgEntityMap, clears that row's bill number and adds the message
     * as an ordinary error; a null list adds nothing.
     */
    private void addErrorMessageInfo(List<Long> orgIds, String message,
                                     Map<Long, ExtendedDataEntity> orgEntityMap, Map<Long, DynamicObject> orgObjMap) {
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                ExtendedDataEntity dataEntity = orgEntityMap.get(orgId);
                dataEntity.setBillNo(null);
                addErrorMessage(dataEntity, message);
            }
        }
    }

    /**
     * Same lookup and bill-number clearing as addErrorMessageInfo, but the message is added as a
     * fatal error.
     */
    private void addFatalErrorMessageInfo(List<Long> orgIds, String message,
                                          Map<Long, ExtendedDataEntity> orgEntityMap, Map<Long, DynamicObject> orgObjMap) {
        if (orgIds != null) {
            for (Long orgId : orgIds) {
                ExtendedDataEntity dataEntity = orgEntityMap.get(orgId);
                dataEntity.setBillNo(null);
                addFatalErrorMessage(dataEntity, message);
            }
        }
    }
}
