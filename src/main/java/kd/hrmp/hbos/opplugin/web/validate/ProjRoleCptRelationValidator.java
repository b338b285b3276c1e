/*
 * Validates project-team role relations by id. For every operation, the stored rows of the
 * submitted ids are queried, and enabling an already enabled row or disabling an already disabled
 * one is rejected. Enable also requires both the role and the parent to have status "1", and the
 * message reports their names and status descriptions. The entity number for the query comes from
 * the injected model.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.projectteam.ProjTeamRoleCptRelServiceHelper;
import kd.hrmp.hbos.common.model.ReportingRelationModel;

public class ProjRoleCptRelationValidator extends AbstractValidator {
    /**
     * Must be supplied through the second constructor: queryRelations reads the entity number from
     * it on every validate call, so with the no-argument constructor it is null and that call
     * throws.
     */
    private ReportingRelationModel projRelationPageInfoModel;
    public static final String KEY_ROLE = "role.id";
    public static final String KEY_REPORTINGTYPE = "reportingtype.id";
    public static final String KEY_PARENT = "parent.id";

    public ProjRoleCptRelationValidator() {
    }

    public ProjRoleCptRelationValidator(ReportingRelationModel projRelationPageInfoModel) {
        this.projRelationPageInfoModel = projRelationPageInfoModel;
    }

    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        // Runs before the switch for every operation key, but only the enable and disable keys can
        // produce errors there.
        this.statusValidate(dataEntities, this.getOperateKey());
        String operateKey = this.getOperateKey();
        switch (operateKey) {
            case "enable":
                this.enableValidate(dataEntities);
                break;
            default:
                break;
        }
    }

    /**
     * Maps id to stored row so that the current status is read from the database instead of the
     * submitted entity.
     */
    private void statusValidate(ExtendedDataEntity[] dataEntities, String key) {
        DynamicObjectCollection relations = this.queryRelations(dataEntities);
        Map<Long, DynamicObject> relationMap = new HashMap<>();

        for (DynamicObject relation : relations) {
            Long relationId = relation.getLong("id");
            relationMap.put(relationId, relation);
        }

        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Every submitted id is expected to exist in the query result; if one does not,
            // relation is null and the getString call that follows fails.
            DynamicObject relation = relationMap.get(dataEntity.getDataEntity().getLong("id"));
            String content;
            // Status "1" is enabled and "0" is disabled; any other value passes this check for
            // both keys.
            if (HRStringUtils.equals(relation.getString("enable"), "1") && "enable".equals(key)) {
                content = String.format(ResManager.loadKDString("数据已为启用状态", "ProjRoleCptRelationValidator_1", "hrmp-hbos-opplugin", new Object[0]));
                this.addFatalErrorMessage(dataEntity, content);
            } else if (HRStringUtils.equals(relation.getString("enable"), "0") && "disable".equals(key)) {
                content = String.format(ResManager.loadKDString("数据已为禁用状态", "ProjRoleCptRelationValidator_2", "hrmp-hbos-opplugin", new Object[0]));
                this.addFatalErrorMessage(dataEntity, content);
            }
        }

    }

    /**
     * Unlike statusValidate, this reads role.enable and parent.enable from the submitted entity.
     * If either is not "1", one message shows both names and both descriptions, so an entity may
     * also carry the status error from statusValidate.
     */
    private void enableValidate(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject relaitonObj = dataEntity.getDataEntity();
            String roleEnable = relaitonObj.getString("role.enable");
            String parentEnable = relaitonObj.getString("parent.enable");
            String roleEnableDesc = ProjTeamRoleCptRelServiceHelper.getEnableNameByCode(roleEnable);
            String parentEnableDesc = ProjTeamRoleCptRelServiceHelper.getEnableNameByCode(parentEnable);
            if (!HRStringUtils.equals(roleEnable, "1") || !HRStringUtils.equals(parentEnable, "1")) {
                String content = String.format(ResManager.loadKDString("【%s】业务状态为【%s】；【%s】业务状态为【%s】。请启用后再试", "ProjRoleCptRelationValidator_0", "hrmp-hbos-opplugin", new Object[0]), relaitonObj.getString("role.name"), roleEnableDesc, relaitonObj.getString("parent.name"), parentEnableDesc);
                this.addFatalErrorMessage(dataEntity, content);
            }
        }

    }

    /**
     * Collects every submitted id into one "in" filter; statusValidate reads only id and enable
     * from the returned rows.
     */
    private DynamicObjectCollection queryRelations(ExtendedDataEntity[] entities) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.projRelationPageInfoModel.getEntityNumber());
        List<Long> idList = new ArrayList<>(10);

        for (ExtendedDataEntity relation : entities) {
            DynamicObject relaitonObj = relation.getDataEntity();
            idList.add(relaitonObj.getLong("id"));
        }

        return serviceHelper.queryOriginalCollection("id,role.id,reportingtype.id,parent.id,role.enable,parent.enable,enable", new QFilter[]{new QFilter("id", "in", idList)});
    }
}
