/*
 * Checks administrative organisation operations before they run, and for one operation key
 * rewrites stored sort codes instead. validate routes by operation key. Enable, disable and delete
 * (plus the enable and disable "donothing" keys) go through operateValidator, which reloads the
 * stored rows and picks a rule set. Save and saveandnew go through saveValidate, and bar_temp goes
 * through resetSortcodeByRoot. Each check path builds a map from organisation id to its
 * ExtendedDataEntity, so the id lists that AdminOrgValidatorServiceHelper.validator returns per
 * rule key become error messages on the matching entities.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hrmp.hbos.business.service.AdminOrgBusinesServiceHelper;
import kd.hrmp.hbos.business.service.AdminOrgValidatorServiceHelper;
import kd.hrmp.hbos.business.service.his.AdminOrgRefRecordService;

import org.apache.commons.lang3.StringUtils;

/**
 * @Description 行政组织保存时的校验器
 */
public class AdminOrgSaveOpValidator extends AbstractValidator {
    /**
     * Keys sent to operateValidator with the key unchanged; audit, unaudit, submit and unsubmit
     * only cause the reload query there, and no rule checks them.
     */
    private final static Set<String> OPERATE_KEY_CACHE_SET = Sets.newHashSet("enable","disable","delete",
            "audit","unaudit","submit","unsubmit");

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = getOperateKey();

        // Tested before the switch, so these seven keys never reach it; the donothing variants are
        // not in the set and are mapped to enable or disable below.
        if (OPERATE_KEY_CACHE_SET.contains(operateKey)) {
            //启用,禁用,删除,审核,反审核,提交,撤销提交
            operateValidator(dataEntities, operateKey);
            return;
        }

        switch (operateKey) {
            case "saveandnew":
            case "save":
                saveValidate(dataEntities);
                break;
            case "bar_temp":
                resetSortcodeByRoot();
                break;
            case "donothing_enable":
                //启用
                operateValidator(dataEntities, "enable");
                break;
            case "donothing_disable":
                //禁用
                operateValidator(dataEntities, "disable");
                break;
            default:
        }

    }

    /**
     * @Description 操作校验
     * @Param dataEntities
     * @Param operateKey
     * @Return {@link: void}
     */
    private void operateValidator(ExtendedDataEntity[] dataEntities, String operateKey){
        // Keyed by the id on each entity; if two entities share an id, the later one wins in the
        // map.
        List<Long> orgIds = Lists.newArrayListWithExpectedSize(dataEntities.length);
        Map<Long, ExtendedDataEntity> orgEntityMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject orgObj = dataEntity.getDataEntity();
            Long orgId = orgObj.getLong("id");
            orgIds.add(orgId);
            orgEntityMap.put(orgId, dataEntity);
        }

        QFilter idFilter = new QFilter("id", "in", orgIds);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        // Rules run on the stored rows, not on the in-form objects, so parent.enable and status
        // reflect the database; ids with no stored row are absent from orgObjs.
        DynamicObject[] orgObjs = serviceHelper.query("id, parent.enable, parent.id, number, status, enable", new QFilter[]{idFilter});
        Map<Long, DynamicObject> orgObjMap = Maps.newHashMapWithExpectedSize(orgObjs.length);
        for (DynamicObject orgObj : orgObjs) {
            Long orgId = orgObj.getLong("id");
            orgObjMap.put(orgId, orgObj);
        }

        switch (operateKey){
            case "enable":
                //启用
                enableValidator(orgObjs, orgEntityMap, orgObjMap);
                break;
            case "disable":
                //禁用
                disableValidator(orgObjs, orgEntityMap, orgObjMap);
                break;
            case "delete":
                //删除
                deleteValidator(orgObjs, orgEntityMap, orgObjMap);
                break;
            // Nothing is checked here beyond the query above.
            default:
                //审核,反审核,提交,撤销提交
        }

    }

    /**
     * @Description 保存校验
     * @Param dataEntities
     * @Return {@link: void}
     */
    private void saveValidate(ExtendedDataEntity[] dataEntities){
        DynamicObject[] adminObjs = new DynamicObject[dataEntities.length];
        int count = 0;
        Map<Long, DynamicObject> orgObjMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        Map<Long, ExtendedDataEntity> orgEntityMap = Maps.newHashMapWithExpectedSize(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject orgObj = dataEntity.getDataEntity();
            Long orgId = orgObj.getLong("id");
            // Rows not yet stored have a null or zero id; they get a fresh id so the helper's
            // result lists can be matched back to an entity through the maps.
            if (orgId == null || orgId.equals(0L)) {
                orgId = genOrgId();
            }
            // Written back onto the entity, so the id generated here stays on the object passed to
            // the rest of the operation.
            orgObj.set("id", orgId);
            adminObjs[count++] = orgObj;
            orgEntityMap.put(orgId, dataEntity);
            orgObjMap.put(orgId, orgObj);
        }

        // The result maps a rule key to the ids that fail it; a key that is absent yields null,
        // which addErrorMessageInfo and the loop below skip.
        Map<String, List<Long>> result = AdminOrgValidatorServiceHelper.validator(adminObjs, "save");
        List<Long> effDateAfters = result.get("effDateAfter");
        List<Long> curDateAfters = result.get("curDateAfter");
        List<Long> noParentIds = result.get("noParent");
        List<Long> selfIds = result.get("parentSelf");
        List<Long> groupIds = result.get("groupValid");
        List<Long> companyIds = result.get("companyValid");
        List<Long> nameDuplicateIds = result.get("nameDuplicate");

        String message = ResManager.loadKDString("组织成立日期不能晚于生效日期，请重新输入！", "AdminOrgSaveOpValidator_5", "hrmp-hbos-opplugin");
        addErrorMessageInfo(effDateAfters, message, orgEntityMap, orgObjMap);

        message = ResManager.loadKDString("组织成立日期不能晚于当前日期，请重新输入！", "AdminOrgSaveOpValidator_6", "hrmp-hbos-opplugin");
        addErrorMessageInfo(curDateAfters, message, orgEntityMap, orgObjMap);

        message = ResManager.loadKDString("上级组织不能为空！", "AdminOrgSaveOpValidator_8", "hrmp-hbos-opplugin");
        addErrorMessageInfo(noParentIds, message, orgEntityMap, orgObjMap);

        message = ResManager.loadKDString("组织上级不能为自身！", "AdminOrgSaveOpValidator_7", "hrmp-hbos-opplugin");
        addErrorMessageInfo(selfIds, message, orgEntityMap, orgObjMap);

        // The first placeholder names the type being checked and the rest list allowed parent
        // types: a group may sit only under a group or a region.
        message = String.format(ResManager.loadKDString("行政组织类型%s的上级行政组织类型只能为%s、%s，请重新输入！", "AdminOrgSaveOpValidator_18", "hrmp-hbos-opplugin"),
                ResManager.loadKDString("集团", "AdminOrgSaveOpValidator_9", "hrmp-hbos-opplugin"),
                ResManager.loadKDString("集团", "AdminOrgSaveOpValidator_9", "hrmp-hbos-opplugin"),
                ResManager.loadKDString("区域", "AdminOrgSaveOpValidator_10", "hrmp-hbos-opplugin"));
        addErrorMessageInfo(groupIds, message, orgEntityMap, orgObjMap);

        // Same pattern with one more allowed type: a company may sit under a group, a region or a
        // company.
        message = String.format(ResManager.loadKDString("行政组织类型%s的上级行政组织类型只能为%s、%s、%s，请重新输入！", "AdminOrgSaveOpValidator_19", "hrmp-hbos-opplugin"),
                ResManager.loadKDString("公司", "AdminOrgSaveOpValidator_11", "hrmp-hbos-opplugin"),
                ResManager.loadKDString("集团", "AdminOrgSaveOpValidator_9", "hrmp-hbos-opplugin"),
                ResManager.loadKDString("区域", "AdminOrgSaveOpValidator_10", "hrmp-hbos-opplugin"),
                ResManager.loadKDString("公司", "AdminOrgSaveOpValidator_11", "hrmp-hbos-opplugin"));
        addErrorMessageInfo(companyIds, message, orgEntityMap, orgObjMap);

        message = ResManager.loadKDString("行政组织%s下已经存在重名的行政组织，请重新输入！", "AdminOrgSaveOpValidator_20", "hrmp-hbos-opplugin");
        // Handled apart from addErrorMessageInfo because the message needs the parent name, and
        // this failure is raised as a fatal error after the bill number is cleared.
        if (nameDuplicateIds != null){
            for (Long orgId : nameDuplicateIds) {
                ExtendedDataEntity dataEntity = orgEntityMap.get(orgId);
                DynamicObject adminorg = orgObjMap.get(orgId);
                // Read from the in-memory object, not the store; the helper must return only ids
                // that were passed in, otherwise adminorg is null here.
                String parentName = adminorg.getString("parent.name");

                dataEntity.setBillNo(null);
                addFatalErrorMessage(dataEntity, String.format(message, parentName));
            }
        }
    }

    /**
     * @Description 启用校验
     * @Param orgObjs
     * @Param orgEntityMap
     * @Param orgObjMap
     * @Return {@link: void}
     */
    private void enableValidator(DynamicObject[] orgObjs, Map<Long, ExtendedDataEntity> orgEntityMap,
                                 Map<Long, DynamicObject> orgObjMap){

        // Only parentUnEnable is read from the enable result; other keys in it are ignored.
        Map<String, List<Long>> result = AdminOrgValidatorServiceHelper.validator(orgObjs, "enable");
        List<Long> unEnableList = result.get("parentUnEnable");

        String message = ResManager.loadKDString("上级行政组织必须为已启用状态！", "AdminOrgSaveOpValidator_17", "hrmp-hbos-opplugin");
        addErrorMessageInfo(unEnableList, message, orgEntityMap, orgObjMap);

        // 查询当前行政组织是否已经移动, 如果已经移动则禁止启用操作.
        List<Long> oldOrgIdList = Arrays.stream(orgObjs).map(orgObj -> {
            return orgObj.getLong("id");
        }).collect(Collectors.toList());

        // Any reference record whose old organisation is one of these ids means the organisation
        // was moved, and each such record blocks the enable with a fatal error.
        AdminOrgRefRecordService service = new AdminOrgRefRecordService();
        DynamicObject[] orgRefRecs = service.queryOrgRefRedByOldOrgId(oldOrgIdList);
        Arrays.stream(orgRefRecs).forEach(orgRefRec ->{
            DynamicObject newOrg = orgRefRec.getDynamicObject("neworg");
            DynamicObject oldOrg = orgRefRec.getDynamicObject("oldorg");
            Long oldOrgId = oldOrg.getLong("id");
            // Formatted as yyyy-MM-dd in the message, together with the new organisation's parent
            // name and number.
            Date date = orgRefRec.getDate("effectdate");
            DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            // Matched by the record's old organisation id, which came from orgObjs and so from ids
            // already in orgEntityMap.
            ExtendedDataEntity dataEntity = orgEntityMap.get(oldOrgId);
            addFatalErrorMessage(dataEntity,
                    String.format(ResManager.loadKDString("该组织已在 %s 变动到组织 %s(%s) 下，不可再次启用。",
                            "AdminOrgSaveOpValidator_21", "hrmp-hbos-opplugin"),
                            df.format(date),
                            newOrg.getString("parent.name"),
                            newOrg.getString("parent.number")));
        });
    }

    /**
     * @Description 禁用校验
     * @Param orgObjs
     * @Param orgEntityMap
     * @Param orgObjMap
     * @Return {@link: void}
     */
    private void disableValidator(DynamicObject[] orgObjs, Map<Long, ExtendedDataEntity> orgEntityMap,
                                  Map<Long, DynamicObject> orgObjMap){
        // Two rules: enabled child organisations, and positions that are enabled or awaiting
        // enabling; each failing id gets its own message.
        Map<String, List<Long>> result = AdminOrgValidatorServiceHelper.validator(orgObjs, "disable");
        List<Long> hasSubOrgs = result.get("hasSubOrgs");
        List<Long> hasPositions = result.get("hasPosition");

        String message = ResManager.loadKDString("存在已启用的下级行政组织，不能禁用！", "AdminOrgSaveOpValidator_15", "hrmp-hbos-opplugin");
        addErrorMessageInfo(hasSubOrgs, message, orgEntityMap, orgObjMap);

        String positionMessage = ResManager.loadKDString("该行政组织下存在已启用或待启用的岗位，不能禁用！", "AdminOrgSaveOpValidator_16", "hrmp-hbos-opplugin");
        addErrorMessageInfo(hasPositions, positionMessage, orgEntityMap, orgObjMap);
    }

    /**
     * @Description 删除校验
     * @Param orgObjs
     * @Param orgEntityMap
     * @Param orgObjMap
     * @Return {@link: void}
     */
    private void deleteValidator(DynamicObject[] orgObjs, Map<Long, ExtendedDataEntity > orgEntityMap,
                                 Map<Long, DynamicObject> orgObjMap){
        // Three rules checked independently, so one organisation can collect several messages: it
        // is the root, it has children, or its status is not temp-saved and awaiting enabling.
        Map<String, List<Long>> result = AdminOrgValidatorServiceHelper.validator(orgObjs, "delete");

        List<Long> rootId = result.get("root");
        List<Long> subIds = result.get("hasSubOrgs");
        List<Long> faildIds = result.get("status");

        String rootMessage = ResManager.loadKDString("不能删除根节点！", "AdminOrgSaveOpValidator_12", "hrmp-hbos-opplugin");
        addErrorMessageInfo(rootId, rootMessage, orgEntityMap, orgObjMap);

        String hasSubOrgMessage = ResManager.loadKDString("存在下级组织，不能删除！", "AdminOrgSaveOpValidator_13", "hrmp-hbos-opplugin");
        addErrorMessageInfo(subIds, hasSubOrgMessage, orgEntityMap, orgObjMap);

        String statusMessage = ResManager.loadKDString("只有暂存且待启用数据可删除！", "AdminOrgSaveOpValidator_14", "hrmp-hbos-opplugin");
        addErrorMessageInfo(faildIds, statusMessage, orgEntityMap, orgObjMap);
    }

    /**
     * Adds a non-fatal error for each listed id; a null list adds nothing.
     */
    private void addErrorMessageInfo(List<Long> orgIds, String message, Map<Long, ExtendedDataEntity> orgEntityMap,
                                     Map<Long, DynamicObject> orgObjMap){
        if (orgIds != null){
            for (Long orgId : orgIds) {
                ExtendedDataEntity dataEntity = orgEntityMap.get(orgId);
                this.addErrorMessage(dataEntity, message);
            }
        }
    }

    /**
     * @Description 生成行政组织id
     * @return {@link: long}
     */
    private long genOrgId() {
        // Asks the ORM for a new long id in the id space of hbos_adminorg.
        return ORM.create().genLongId("hbos_adminorg");
    }
    /**
     * Sets the sort code of the organisation with id 100000 to its own index as formatted by
     * HRStringUtils.fixNumber with width 3. It then rebuilds the sort codes of every struct row
     * below it and finally records a message on the first entity. The updates are already written
     * when that message is added, and an empty entity array would fail at index 0.
     */
    private void resetSortcodeByRoot()
    {
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminorg");
        QFilter idFilter = new QFilter("id", "=", "100000");
        QFilter[] orgIdFilterArray = new QFilter[]{idFilter};
        DynamicObject oldAdminorgDynObj = serviceHelper.queryOne("index", orgIdFilterArray);
        String newIndex= HRStringUtils.fixNumber(oldAdminorgDynObj.getLong("index"), 3);
        String newSortCode= newIndex;
        HRBaseServiceHelper structserviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
        QFilter structidFilter = new QFilter("adminorg.id", "=", "100000");
        DynamicObject oldAdminStructDynObj = structserviceHelper.queryOne("id,sortcode", new QFilter[]{structidFilter});
        // Only the sortcode column is changed on the struct row found for that organisation;
        // queryOne returning null would fail here.
        oldAdminStructDynObj.set("sortcode", newSortCode);
        structserviceHelper.updateOne(oldAdminStructDynObj);
        resetSortcode("100000");
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        this.addErrorMessage(dataEntities[0], "reset sortcode");
    }
    /**
     * Depth-first walk over the hbos_adminstruct rows whose parent is parentId, read in sortcode
     * order. Each child's code becomes the parent's code, then "!", then its own formatted index.
     * For example, a parent code of 001 and a child index string of 005 give 001!005.
     */
    private void resetSortcode(String parentId){
        String selectFields="id,adminorg.id,sortcode";
        QFilter parentIdFilter = new QFilter("parent", "=", parentId);
        QFilter[] filters = {parentIdFilter};
        DynamicObject[] structs = HRBaseDaoFactory.getInstance("hbos_adminstruct")
                .query(selectFields, filters, "sortcode");
        for (DynamicObject struct:structs){
                if(struct.getString("adminorg.id").equals("580147767196778496"))
                {
                    System.out.println(struct);
                }
                HRBaseServiceHelper orgserviceHelper = new HRBaseServiceHelper("hbos_adminorg");
                Long orgId = struct.getLong("adminorg.id");
                QFilter orgidFilter = new QFilter("id", "=", orgId);
                DynamicObject oldAdminOrgDynObj = orgserviceHelper.queryOne("id,name,number,index", new QFilter[]{orgidFilter});
                // A struct row whose organisation has no hbos_adminorg row is skipped, and so is
                // its whole subtree, because the recursion below is not reached.
                if(oldAdminOrgDynObj!=null)
                {
                    String newIndex= HRStringUtils.fixNumber(oldAdminOrgDynObj.getLong("index"), 3);
                    String id = struct.getString("id");
                    String oldSortcode=struct.getString("sortcode");
                    String parentSortCode = AdminOrgBusinesServiceHelper.getAdminOrgSortCode(Long.valueOf(parentId));
                    String newSortCode=parentSortCode+"!"+newIndex;
                    // Writes only when the code differs, so running the reset again changes only
                    // rows that are out of date.
                    if(!StringUtils.equals(oldSortcode,newSortCode)) {
                        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper("hbos_adminstruct");
                        QFilter idFilter = new QFilter("id", "=", id);
                        QFilter[] orgIdFilterArray = new QFilter[]{idFilter};
                        DynamicObject oldAdminStructDynObj = serviceHelper.queryOne("id,sortcode", orgIdFilterArray);
                        oldAdminStructDynObj.set("sortcode", newSortCode);
                        serviceHelper.updateOne(oldAdminStructDynObj);
                    }
                    // Recursing after this child's own row is written means its children are
                    // visited once the child's new code is stored.
                    resetSortcode(struct.getString("adminorg.id"));
                }
        }


    }
}
