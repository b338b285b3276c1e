/*
 * Rejects saving a collaboration relation between two virtual-team roles when the same relation
 * already exists in either direction, or when the two matched roles are not both enabled.
 * validate() first checks the role and the virtual-team role of the first entity only. It then
 * loads every stored relation that matches any entity through queryRelations, which ORs together
 * one getRelationFilter per entity. It indexes those rows by a "role_type_parent" key and looks up
 * each entity's forward and swapped key in that map.
 */
package kd.hrmp.hbos.opplugin.validator.virtualteam;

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
import kd.hrmp.hbos.business.service.virtualteam.VirtTeamRoleCptRelServiceHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamRoleCptRelationInfoModel;

/**
 * 虚拟团队角色协作关系-保存校验器
 */
public class VirtTeamRoleCptRelationSaveValidator extends AbstractValidator {
    public static final String KEY_ROLE = "role.id";
    public static final String KEY_REPORTINGTYPE = "reportingtype.id";
    public static final String KEY_PARENT = "parent.id";
    /**
     * The default instance is replaced by the one passed to the constructor; its relation page
     * name chooses the entity that queryRelations reads.
     */
    private VirtTeamRoleCptRelationInfoModel model = new VirtTeamRoleCptRelationInfoModel();

    public VirtTeamRoleCptRelationSaveValidator(VirtTeamRoleCptRelationInfoModel model) {
        this.model = model;
    }

    @Override
    public void validate() {
        // The role and enable checks below read entities[0] only and stop the whole validation on
        // failure, so later entities in the batch are then not checked at all.
        ExtendedDataEntity[] entities = this.getDataEntities();

        //当前角色
        DynamicObject roleDyn = entities[0].getDataEntity().getDynamicObject("role");
        if (roleDyn == null) {//未找到对应工作角色
            this.addFatalErrorMessage(entities[0], ResManager.loadKDString("当前角色未找到对应工作角色!", "VirtTeamRoleCptRelationSaveValidator_0", "hrmp-hbos-opplugin"));
            return;
        }

        DynamicObject virteamRoleDyn = entities[0].getDataEntity().getDynamicObject("virteamrole");
        // An enable code of "0" on the chosen virtual-team role blocks the save; a null
        // virteamrole skips this check.
        if(virteamRoleDyn != null && "0".equals(virteamRoleDyn.getString("enable"))){//当前角色已禁用时不能新增
            this.addFatalErrorMessage(entities[0], ResManager.loadKDString("当前角色已禁用不能新增!", "VirtTeamRoleCptRelationSaveValidator_3", "hrmp-hbos-opplugin"));
            return;
        }

        //查询出建立过相同关系的所有数据
        DynamicObjectCollection relations = this.queryRelations(entities);
        // A key such as "101_5_202" (role 101, collaboration type 5, parent 202) maps to the
        // stored row. If two rows produce the same key, the later one overwrites the earlier.
        Map<String, DynamicObject> relationMap = new HashMap<>();
        //组装Map数据:key角色_角色协作类型_协作角色, value数据源对象
        for (DynamicObject relation : relations) {
            String concatString = relation.getString(KEY_ROLE)+"_"
                    +relation.getString(KEY_REPORTINGTYPE)+"_"
                    +relation.getString(KEY_PARENT);
            relationMap.put(concatString, relation);
        }

        for (ExtendedDataEntity dataEntity : entities) {
            DynamicObject relationObj = dataEntity.getDataEntity();
            //正向匹配:角色_协作类型_协作角色
            String queryString = relationObj.getString(KEY_ROLE)+"_"
                    +relationObj.getString(KEY_REPORTINGTYPE)+"_"
                    +relationObj.getString(KEY_PARENT);
            //反向匹配
            String queryContraryString = relationObj.getString(KEY_PARENT)+"_"
                    +relationObj.getString(KEY_REPORTINGTYPE)+"_"
                    +relationObj.getString(KEY_ROLE);

            // The swapped key for the same entity is "202_5_101", so a relation stored from the
            // other role's side is also found. The forward match wins when both exist.
            DynamicObject forwardDyObj = relationMap.get(queryString);
            DynamicObject reverseDyObj = relationMap.get(queryContraryString);
            //存在正向匹配或反向匹配则认为两个角色的协作类型重复
            DynamicObject queryDyObj = forwardDyObj !=null ? forwardDyObj : reverseDyObj;

            // A match whose id equals this bill's primary key is the record being re-saved, so it
            // is not reported as a duplicate.
            if (queryDyObj != null && !HRStringUtils.equals(queryDyObj.getString("id"), String.valueOf(dataEntity.getBillPkId()))) {
                //匹配到的不是当前单据本身，则协作关系重复
                String[] params = {relationObj.getString("reportingtype.name")};
                String content = String.format(ResManager.loadKDString("两个角色已存在角色协作类型为【%s】的协作关系，请重新选择。", "VirtTeamRoleCptRelationSaveValidator_1", "hrmp-hbos-opplugin"), params);
                this.addFatalErrorMessage(dataEntity, content);
            }

            // This check runs even when the match is the bill itself, so re-saving a relation
            // whose stored roles are disabled also fails.
            if (queryDyObj != null) {
                String roleEnable = queryDyObj.getString("role.enable");
                String parentEnable = queryDyObj.getString("parent.enable");

                String roleEnableDesc = VirtTeamRoleCptRelServiceHelper.getEnableNameByCode(roleEnable);
                String parentEnableDesc = VirtTeamRoleCptRelServiceHelper.getEnableNameByCode(parentEnable);

                // Either role having an enable code other than "1" is enough. The message shows
                // each role's name with the status text looked up from its code.
                if(!HRStringUtils.equals(roleEnable, "1") || !HRStringUtils.equals(parentEnable, "1")){
                    String[] params = {
                            queryDyObj.getString("role.name"), roleEnableDesc,
                            queryDyObj.getString("parent.name"), parentEnableDesc
                    };
                    String content = String.format(ResManager.loadKDString("【%s】业务状态为【%s】；【%s】业务状态为【%s】。请启用后再试", "VirtTeamRoleCptRelationSaveValidator_2", "hrmp-hbos-opplugin"), params);
                    this.addFatalErrorMessage(dataEntity, content);
                }
            }
        }
    }

    /**
     * 查询与当前单据正向或反向关系相同的协作关系数据
     * @param entities 当前单据
     * @return 匹配到的协作关系数据
     */
    private DynamicObjectCollection queryRelations(ExtendedDataEntity[] entities) {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.model.getPageVirtRoleRelation());
        // Each entity adds its forward-or-reverse condition with OR, so a single query covers the
        // whole batch.
        QFilter filter = null;
        for (ExtendedDataEntity relation : entities) {
            DynamicObject relationObj = relation.getDataEntity();
            String currentRoleId = relationObj.getString(KEY_ROLE);
            String reportingTypeId = relationObj.getString(KEY_REPORTINGTYPE);
            String cptRoleId = relationObj.getString(KEY_PARENT);
            QFilter relationFilter = getRelationFilter(currentRoleId, reportingTypeId, cptRoleId);
            if (filter == null) {
                filter = relationFilter;
            } else {
                filter.or(relationFilter);
            }
        }
        // With no entities the filter stays null, and a null filter array is passed to the query.
        // The selected fields supply the id, key, name and enable values read by validate().
        return serviceHelper.queryOriginalCollection("id,role.id,role.name,reportingtype.id,parent.id,role.enable,parent.enable,parent.name",
                filter == null ? null : filter.toArray());
    }

    /**
     * @param currentRoleId 当前角色id
     * @param reportingTypeId 角色协作类型id
     * @param cptRoleId 协作角色id
     * @return 正向匹配或反向匹配的过滤条件
     */
    private QFilter getRelationFilter(String currentRoleId, String reportingTypeId, String cptRoleId) {
        // For role 101, type 5 and collaboration role 202 this matches (role=101 AND type=5 AND
        // parent=202) OR (parent=101 AND type=5 AND role=202).
        QFilter relationFilter = new QFilter(KEY_ROLE, "=", currentRoleId);
        relationFilter.and(new QFilter(KEY_REPORTINGTYPE, "=", reportingTypeId));
        relationFilter.and(new QFilter(KEY_PARENT, "=", cptRoleId));
        //反向匹配：角色与协作角色互换
        QFilter relationContraryFilter = new QFilter(KEY_PARENT, "=", currentRoleId);
        relationContraryFilter.and(new QFilter(KEY_REPORTINGTYPE, "=", reportingTypeId));
        relationContraryFilter.and(new QFilter(KEY_ROLE, "=", cptRoleId));
        return relationFilter.or(relationContraryFilter);
    }
}
