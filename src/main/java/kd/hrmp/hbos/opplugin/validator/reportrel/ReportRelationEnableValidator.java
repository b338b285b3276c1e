/*
 * Checks report-relation operations before they run: enabling, saving or changing, and disabling
 * each trigger their own checks, then every operation runs a check for pending changes. The enable
 * check works out which entities may go ahead and replaces the validator's data entities with that
 * filtered array. Checks for duplicate role and reporting-type pairs query enabled relations
 * outside the current batch. They group the results by a "roleId_typeId" key from fetchGroupKey
 * and match batch entities against those groups. Entity names for all queries come from the
 * injected ReportRelEnableOpModel, so it must be set before validate runs.
 */
package kd.hrmp.hbos.opplugin.validator.reportrel;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.hr.hbp.business.history.util.HistoryEntityUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hbp.opplugin.validator.HRDataBaseValidator;
import kd.hrmp.hbos.common.model.ReportRelEnableOpModel;

/**
 * 行政汇报关系启用、保存、禁用校验器
 */
public class ReportRelationEnableValidator extends HRDataBaseValidator {

    /**
     * Supplies the relation entity name used by the enabled-data and disable queries, and the
     * history entity name used by the pending-change query.
     */
    private ReportRelEnableOpModel reportRelEnableOpModel;

    public void setReportRelEnableOpModel(ReportRelEnableOpModel reportRelEnableOpModel) {
        this.reportRelEnableOpModel = reportRelEnableOpModel;
    }

    public ReportRelationEnableValidator(ReportRelEnableOpModel reportRelEnableOpModel) {
        this.reportRelEnableOpModel = reportRelEnableOpModel;
    }

    /**
     * Uses the operation key to choose which checks run; "dochange" and "revise" share the save
     * path.
     */
    @Override
    public void validate() {
        super.validate();
        ExtendedDataEntity[] datas = this.getDataEntities();
        String operationKey = getOperateKey();
        // For enable, role status errors are only recorded; duplicate-type filtering then decides
        // which entities stay in the data set.
        if ("enable".equals(operationKey)) {
            //校验工作角色状态
            checkWorkRoleIsEnable(datas);
            //检查在已启用的数据中是否包含相同的汇报类型
            ExtendedDataEntity[] newdatas = checkSameReportType(datas);
            // 重置dataEntities
            setDataEntities(newdatas);
        } else if ("save".equals(operationKey) || HRStringUtils.equals(operationKey, "dochange") ||
                HRStringUtils.equals(operationKey, "revise")) {
            //检查保存或变更的数据中是否包含相同的汇报类型
            checkSameTypeFromEnble(datas);
        } else if ("disable".equals(operationKey)) {
            //关系是否可以禁用
            canDisable(datas);
        }
        // Runs for every operation and receives the original array, so entities removed by the
        // enable filtering are still checked for pending changes.
        checkTBEffective(datas);
    }

    /**
     * Adds a fatal error to each relation that already has a pending change in the history entity.
     * Only relations with an enable date are queried, but every relation is indexed by id so that
     * returned rows can be matched back to it.
     */
    private void checkTBEffective(ExtendedDataEntity[] datas) {
        // 已有待生效变更的关系不能再进行新的变更
        List<Long> relationIds = Lists.newArrayListWithCapacity(datas.length);
        Map<Long, ExtendedDataEntity> dataMap = new HashMap<>(datas.length);
        for (ExtendedDataEntity data : datas) {
            DynamicObject reportRel = data.getDataEntity();
            Long relationId = reportRel.getLong("id");
            // 实体信息未填写完整时不进行校验
            if (reportRel.getDate("enabledate") != null) {
                relationIds.add(relationId);
            }
            dataMap.put(relationId, data);
        }
        if (relationIds.size() > 0) {
            DynamicObject[] toBeEffectDataHis = isOtherToBeEffectData(relationIds);
            if (toBeEffectDataHis != null && toBeEffectDataHis.length > 0) {
                for (DynamicObject dataHis : toBeEffectDataHis) {
                    // The history row's "bo" value is the relation id used in the query filter,
                    // which is what maps the row back to its batch entity.
                    ExtendedDataEntity data = dataMap.get(dataHis.get("bo"));
                    data.setBillNo(null);
                    addFatalErrorMessage(data, String.format(ResManager.loadKDString("%s已有待生效的变更，不能再进行新的变更", "ReportRelationEnableValidator_7", "hrmp-hbos-opplugin", new Object[0]), HRDateTimeUtils.formatDate(dataHis.getDate("bsed"))));
                }
            }
        }
    }

    /**
     * Queries history rows with datastatus "0" whose bo is one of the given relation ids, reading
     * only bo and bsed. Bsed is the date shown in the error message.
     */
    private DynamicObject[] isOtherToBeEffectData(List<Long> relationIds) {
        HRBaseServiceHelper hisHelper = new HRBaseServiceHelper(reportRelEnableOpModel.getHisPageEntity());
        QFilter statusFilter = new QFilter("datastatus", "=", "0");
        QFilter boFilter = new QFilter("bo", "in", relationIds);
        return hisHelper.query("bo,bsed", new QFilter[]{statusFilter, boFilter});
    }

    /**
     * 校验工作角色的状态是否启用，没有启用的不进行生成汇报关系
     *
     * @param datas 汇报关系数据实体
     */
    private void checkWorkRoleIsEnable(ExtendedDataEntity[] datas) {
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject reportRel = dataEntity.getDataEntity();
            //工作角色信息
            String roleName = reportRel.getString("role.name");
            String roleStatus = reportRel.getString("role.enable");
            //工作上级角色信息
            String parentRoleName = reportRel.getString("parent.name");
            String parentRoleStatus = reportRel.getString("parent.enable");
            // Status "0" or "2" counts as not enabled. Any other value, including null, passes.
            // Role and parent are checked separately, so one entity can receive two errors.
            if (HRStringUtils.equals("0", roleStatus) || HRStringUtils.equals("2", roleStatus)) {
                addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("工作角色【%s】未启用，请启用后再试！", "ReportRelationEnableValidator_0", "hrmp-hbos-opplugin", new Object[0]), roleName));
            }
            if (HRStringUtils.equals("0", parentRoleStatus) || HRStringUtils.equals("2", parentRoleStatus)) {
                addFatalErrorMessage(dataEntity, String.format(ResManager.loadKDString("上级角色【%s】未启用，请启用后再试！", "ReportRelationEnableValidator_1", "hrmp-hbos-opplugin", new Object[0]), parentRoleName));
            }
        }
    }

    /**
     * 是否已启用相同角色相同汇报类型的数据
     *
     * @param relations     当前查询已启用的关系组，key为角色id_汇报类型id
     * @param dynamicObject 要启用的关系
     * @return 已存在启用的数据时返回true
     */
    private boolean hasEnabled(Map<String, List<DynamicObject>> relations, DynamicObject dynamicObject) {
        // The batch entity's key is built the same way as the grouping keys of the queried enabled
        // rows. A match therefore means an enabled relation outside the batch has the same role
        // and reporting type.
        List<DynamicObject> sameRelations = relations.get(fetchGroupKey(dynamicObject));
        if (CollectionUtils.isEmpty(sameRelations)) {
            return false;
        }
        return true;
    }

    /**
     * 是否可禁用
     *
     * @param datas 汇报关系数据实体
     */
    private void canDisable(ExtendedDataEntity[] datas) {
        // Ids are collected so the current role creation type and reporting type can be read from
        // stored data in one query, rather than from the submitted entities.
        List<Long> reportIds = new ArrayList<>(datas.length);
        Map<Long, ExtendedDataEntity> reportDataMap = new HashMap<>(datas.length);
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject reportRel = dataEntity.getDataEntity();
            Long reportId = reportRel.getLong("id");
            reportIds.add(reportId);
            reportDataMap.put(reportId, dataEntity);
        }
        DynamicObject[] reportInfos = getReportInfo(reportIds);
        for (DynamicObject reportInfo : reportInfos) {
            String roleType = reportInfo.getString("role.createtype");
            Long reportingtype = reportInfo.getLong("reportingtype.id");
            Long reportId = reportInfo.getLong("id");
            // Blocks only the combination of role creation type "2" and reporting type id 1010.
            // The id is compared as a string, so the Long is converted first.
            if (HRStringUtils.equals(roleType, "2") && HRStringUtils.equals(reportingtype.toString(), "1010")) {
                // A non-fatal error, unlike the fatal errors raised by the other checks.
                addErrorMessage(reportDataMap.get(reportId), ResManager.loadKDString("岗位角色的行政汇报关系不可禁用", "ReportRelationEnableValidator_2", "hrmp-hbos-opplugin", new Object[0]));
            }
        }
    }

    /**
     * Loads id, role creation type and reporting type id for the given relation ids from the
     * relation entity.
     */
    private DynamicObject[] getReportInfo(List<Long> ids){
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(reportRelEnableOpModel.getReportRelPageEntiy());
        QFilter idFilter = new QFilter("id", "in", ids);
        return serviceHelper.query("id, role.createtype, reportingtype.id", new QFilter[]{idFilter});
    }

    /**
     * 获取已启用的汇报关系
     *
     * @param roleIds    工作角色IDs
     * @param typeIds    汇报类型IDs
     * @param relationIds 要校验的数据ids
     * @return 已启用的数据
     */
    private DynamicObjectCollection getEnabledData(Collection<Long> roleIds, Collection<Long> typeIds, Collection<Long> relationIds) {
        // The role and type filters are independent, so a row can match a role from one batch
        // entity and a type from another. Callers group rows by the exact role_type key, which
        // discards such cross matches.
        QFilter roleFilter = new QFilter("role", "in", roleIds);
        QFilter typeFilter = new QFilter("reportingtype", "in", typeIds);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // Leaving out the batch's own ids keeps a relation from matching itself.
        QFilter idFilter = new QFilter("id", "not in", relationIds);
        return QueryServiceHelper.query(reportRelEnableOpModel.getReportRelPageEntiy(),
                "id,enable,role.id,reportingtype.id",
                new QFilter[]{roleFilter, typeFilter, enableFilter, idFilter});
    }

    /**
     * 是否存在相同的汇报类型，存在则去除不批量启用
     *
     * @param datas 要启用的数据
     * @return 可启用的数据
     */
    private ExtendedDataEntity[] checkSameReportType(ExtendedDataEntity[] datas) {
        // Returns the entities that may be enabled. A relation is dropped without an error when an
        // enabled relation outside the batch already has its role and type. It is dropped with an
        // error when another relation in the batch shares its role and type.
        Map<Long, ExtendedDataEntity> dataMaps = new HashMap<>(datas.length); // key 汇报关系ID
        // Sized to the input; kept entities fill it from index 0, and the slots after the last
        // kept one stay null.
        ExtendedDataEntity[] newDatas = new ExtendedDataEntity[datas.length];
        List<DynamicObject> reportRels = Lists.newArrayListWithExpectedSize(datas.length);
        // 所有的工作角色id
        Set<Long> roleIds = Sets.newHashSetWithExpectedSize(16);
        // 所有的汇报关系类型id
        Set<Long> reportTypeIds = Sets.newHashSetWithExpectedSize(16);
        // 所有要启用的汇报关系id
        Set<Long> relationIds = Sets.newHashSetWithExpectedSize(datas.length);
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject data = dataEntity.getDataEntity();
            Long relId = data.getLong("id");
            dataMaps.put(relId, dataEntity);
            reportRels.add(data);
            roleIds.add(HistoryEntityUtils.getDynamicObjectFieldId(data, "role"));
            relationIds.add(relId);
            reportTypeIds.add(HistoryEntityUtils.getDynamicObjectFieldId(data, "reportingtype"));
        }
        DynamicObjectCollection enabledData = getEnabledData(roleIds, reportTypeIds, relationIds);
        Map<String, List<DynamicObject>> relationByRoleAndType = enabledData.stream().collect(Collectors.groupingBy(ReportRelationEnableValidator::fetchGroupKey));
        int cunt = 0;
        for (DynamicObject reportRel : reportRels) {
            Long relId = reportRel.getLong("id");
            String roleName = reportRel.getString("role.name");
            String reporType = reportRel.getString("reportingtype.name");
            // Checked first, so an entity whose pair is already enabled is skipped even if it also
            // has a duplicate in the batch.
            if (hasEnabled(relationByRoleAndType, reportRel)) {
                continue;
            } else if (hasSameTypeFromUnEnabl(reportRel, reportRels)) {
                addErrorMessage(dataMaps.get(relId), roleName + ResManager.loadKDString(" 有多条 ", "ReportRelationEnableValidator_3", "hrmp-hbos-opplugin", new Object[0]) + reporType + ResManager.loadKDString(" 汇报类型的数据，请手动确认要启用的数据", "ReportRelationEnableValidator_4", "hrmp-haos-opplugin", new Object[0]));
                continue;
            }
            // The counter only advances for kept entities, which keeps them packed at the start of
            // the array.
            newDatas[cunt++] = dataMaps.get(relId);
        }
        return newDatas;
    }

    /**
     * Compares by role id and reporting type id, and skips the record itself by relation id.
     */
    private boolean hasSameTypeFromUnEnabl(DynamicObject reportRel, List<DynamicObject> reportRels) {
        Long roleId = reportRel.getLong("role.id");
        Long reportTypeId = reportRel.getLong("reportingtype.id");
        Long reportId = reportRel.getLong("id");
        // Scans the whole batch for each call, so the cost grows with the square of the batch
        // size.
        for (DynamicObject report : reportRels) {
            Long otherRoleId = report.getLong("role.id");
            Long otherReportTypeId = report.getLong("reportingtype.id");
            Long otherReportId = report.getLong("id");
            if (!reportId.equals(otherReportId) && roleId.equals(otherRoleId) && reportTypeId.equals(otherReportTypeId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 是否存在已启用的相同汇报类型的行政汇报关系
     *
     * @param datas 要校验的数据
     */
    private void checkSameTypeFromEnble(ExtendedDataEntity[] datas) {
        // For save, change and revise, raises a fatal error when a relation in the batch is marked
        // enabled and another enabled relation outside the batch already has the same role and
        // reporting type. Unlike the enable path, nothing is removed from the data set, and
        // duplicates within the batch are not compared.
        Map<Long, ExtendedDataEntity> dataMaps = new HashMap<>(datas.length); // key 汇报关系ID
        List<DynamicObject> reportRels = Lists.newArrayListWithExpectedSize(datas.length);
        // 所有的工作角色id
        Set<Long> roleIds = Sets.newHashSetWithExpectedSize(16);
        // 所有的汇报关系类型id
        Set<Long> reportTypeIds = Sets.newHashSetWithExpectedSize(16);
        // 所有要校验的汇报关系id
        Set<Long> relationIds = Sets.newHashSetWithExpectedSize(datas.length);
        for (ExtendedDataEntity dataEntity : datas) {
            DynamicObject data = dataEntity.getDataEntity();
            Long relId = data.getLong("id");
            dataMaps.put(relId, dataEntity);
            reportRels.add(data);
            roleIds.add(HistoryEntityUtils.getDynamicObjectFieldId(data, "role"));
            relationIds.add(relId);
            reportTypeIds.add(HistoryEntityUtils.getDynamicObjectFieldId(data, "reportingtype"));
        }
        DynamicObjectCollection enabledData = getEnabledData(roleIds, reportTypeIds, relationIds);
        Map<String, List<DynamicObject>> relationByRoleAndType = enabledData.stream().collect(Collectors.groupingBy(ReportRelationEnableValidator::fetchGroupKey));
        for (DynamicObject reportRel : reportRels) {
            Long reportRelId = reportRel.getLong("id");
            // Relations without an id, or with id 0, are not checked.
            if (reportRelId != null && !reportRelId.equals(0L)) {
                // Only relations whose own enable value is "1" can conflict; relations being saved
                // as disabled pass.
                if (HRStringUtils.equals(reportRel.getString("enable"), "1")) {
                    List<DynamicObject> results = relationByRoleAndType.get(fetchGroupKey(reportRel));
                    if (!CollectionUtils.isEmpty(results)) {
                        String roleName = reportRel.getString("role.name");
                        String reportTypeName = reportRel.getString("reportingtype.name");
                        addFatalErrorMessage(dataMaps.get(reportRelId), roleName + ResManager.loadKDString(":该角色已有启用的 ", "ReportRelationEnableValidator_4", "hrmp-hbos-opplugin", new Object[0]) + reportTypeName + ResManager.loadKDString(" 汇报类型的数据！", "ReportRelationEnableValidator_2", "hrmp-haos-opplugin", new Object[0]));
                    }
                }
            }
        }
    }

    /**
     * Builds the grouping key from the string forms of the two ids, for example role 5 and type 7
     * give "5_7". Batch entities and queried rows therefore produce comparable keys.
     */
    private static String fetchGroupKey(DynamicObject relation) {
        return relation.getString("role.id") + "_" + relation.getString("reportingtype.id");
    }
}
