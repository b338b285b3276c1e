/*
 * Validates saving of role-collaboration relations, each identified by a role, a reporting type
 * and a parent role. validate first calls queryRelations, which loads in one query every stored
 * relation matching any saved row's triple in either direction, and indexes those records by a
 * role_type_parent key. Each row is then matched against that map by its own key or by the
 * reversed key. The stored match drives three independent checks: a stale-edit check, a duplicate
 * check and a check that both roles carry enable code "1". The entity number comes from the
 * ReportingRelationModel given to the constructor, so the one-argument constructor must be used
 * before validate runs.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import java.util.HashMap;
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

public class ProjTeamRoleCptRelationSaveValidator extends AbstractValidator {

    /* 项目实体属性 */
    private ReportingRelationModel projRelationPageInfoModel;
    // 角色
    public static final String KEY_ROLE = "role.id";
    // 汇报关系
    public static final String KEY_REPORTINGTYPE = "reportingtype.id";
    // 上级角色
    public static final String KEY_PARENT = "parent.id";

    /**
     * 无参构造方法
     */
    public ProjTeamRoleCptRelationSaveValidator() {
        super();
    }

    public ProjTeamRoleCptRelationSaveValidator(ReportingRelationModel projRelationPageInfoModel) {
        super();
        this.projRelationPageInfoModel = projRelationPageInfoModel;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        DynamicObjectCollection queryRelations = queryRelations(dataEntities);
        // Keys are the role, reporting type and parent ids joined with "_"; a later record with
        // the same triple replaces an earlier one.
        Map<String, DynamicObject> relationMap = new HashMap<>();
        for (DynamicObject relation : queryRelations) {
            String concatString = relation.getString(KEY_ROLE) + "_"
                + relation.getString(KEY_REPORTINGTYPE) + "_" + relation.getString(KEY_PARENT);
            relationMap.put(concatString, relation);
        }
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject relationObj = dataEntity.getDataEntity();
            String queryString = relationObj.getString(KEY_ROLE) + "_"
                + relationObj.getString(KEY_REPORTINGTYPE) + "_" + relationObj.getString(KEY_PARENT);
            // The reversed key catches a stored relation in the opposite direction. Saving role
            // 10, type 3, parent 20 builds "10_3_20" and also looks up "20_3_10", so a stored row
            // with role 20 and parent 10 under the same type counts as a match.
            String queryContraryString =
                relationObj.getString(KEY_PARENT) + "_" + relationObj.getString(KEY_REPORTINGTYPE) + "_"
                    + relationObj.getString(KEY_ROLE);
            DynamicObject dyObj = relationMap.get(queryString);
            DynamicObject contraryDyObj = relationMap.get(queryContraryString);
            // The forward match wins when both keys hit.
            DynamicObject queryDyOdj = dyObj != null ? dyObj : (contraryDyObj != null ? contraryDyObj : null);
            // This applies to a row that already has an id and matched its own stored record. That
            // record must still carry enable "2"; otherwise the user is told the data changed and
            // must refresh.
            if (queryDyOdj != null && !relationObj.getString("id").equals("0")
                && relationObj.getString("id").equals(queryDyOdj.getString("id"))
                && !HRStringUtils.equals("2", queryDyOdj.getString("enable"))) {
                String content = String.format(
                    ResManager.loadKDString("数据已修改，请刷新后再试", "ProjTeamRoleCptRelationSaveValidator_2",
                        "hrmp-hbos-opplugin", new Object[] {}));
                this.addFatalErrorMessage(dataEntity, content);
            }
            // A match whose id differs from this row's primary key means another relation already
            // covers the pair, in either direction.
            if (queryDyOdj != null
                && !HRStringUtils.equals(queryDyOdj.getString("id"), String.valueOf(dataEntity.getBillPkId()))) {
                String content = String.format(
                    ResManager.loadKDString("角色类型为【%s】的已存在，请重新设置协作信息",
                        "ProjTeamRoleCptRelationSaveValidator_0", "hrmp-hbos-opplugin", new Object[] {}),
                    relationObj.getString("reportingtype.name"));
                this.addFatalErrorMessage(dataEntity, content);
            }
            // The checks are not exclusive, so one row can collect several fatal messages.
            if (queryDyOdj != null) {
                String roleEnable = queryDyOdj.getString("role.enable");
                String parentEnable = queryDyOdj.getString("parent.enable");
                String roleEnableDesc = ProjTeamRoleCptRelServiceHelper.getEnableNameByCode(roleEnable);
                String parentEnableDesc = ProjTeamRoleCptRelServiceHelper.getEnableNameByCode(parentEnable);
                // A stored enable code other than "1" on either role blocks the save. The message
                // shows both roles with their status names from getEnableNameByCode.
                if (!HRStringUtils.equals(roleEnable, "1") || !HRStringUtils.equals(parentEnable, "1")) {
                    String content = String.format(
                        ResManager.loadKDString("【%s】业务状态为【%s】；【%s】业务状态为【%s】。请启用后再试",
                            "ProjTeamRoleCptRelationSaveValidator_1", "hrmp-hbos-opplugin", new Object[] {}),
                        queryDyOdj.getString("role.name"), roleEnableDesc, queryDyOdj.getString("parent.name"),
                        parentEnableDesc);
                    this.addFatalErrorMessage(dataEntity, content);
                }
            }
        }
    }

    /**
     * Builds one OR-combined filter from every row, so all candidate relations are fetched in a
     * single query instead of one query per row.
     */
    private DynamicObjectCollection queryRelations(ExtendedDataEntity[] dataEntities) {
        HRBaseServiceHelper serviceHelper =
            new HRBaseServiceHelper(this.projRelationPageInfoModel.getEntityNumber());
        QFilter filter = null;
        for (ExtendedDataEntity relation : dataEntities) {
            DynamicObject relationObj = relation.getDataEntity();
            String currentRoleId = relationObj.getString(KEY_ROLE);
            String reportingTypeId = relationObj.getString(KEY_REPORTINGTYPE);
            String cptRoleId = relationObj.getString(KEY_PARENT);
            QFilter relationFilter = this.getRelationFilter(currentRoleId, reportingTypeId, cptRoleId);
            if (filter == null) {
                filter = relationFilter;
            } else {
                filter.or(relationFilter);
            }
        }
        return serviceHelper.queryOriginalCollection(
            "id,role.id,role.name,reportingtype.id,parent.id,parent.name,role.enable,parent.enable,enable", new QFilter[] {filter});
    }

    /**
     * Matches the triple as given, or with role and parent swapped under the same reporting type,
     * mirroring the two map keys built in validate.
     */
    private QFilter getRelationFilter(String currentRoleId, String reportingTypeId, String cptRoleId) {
        QFilter relationFilter = new QFilter(KEY_ROLE, "=", currentRoleId);
        relationFilter.and(new QFilter(KEY_REPORTINGTYPE, "=", reportingTypeId));
        relationFilter.and(new QFilter(KEY_PARENT, "=", cptRoleId));
        QFilter relationContraryFilter = new QFilter(KEY_PARENT, "=", currentRoleId);
        relationContraryFilter.and(new QFilter(KEY_REPORTINGTYPE, "=", reportingTypeId));
        relationContraryFilter.and(new QFilter(KEY_ROLE, "=", cptRoleId));
        return relationFilter.or(relationContraryFilter);
    }

}
