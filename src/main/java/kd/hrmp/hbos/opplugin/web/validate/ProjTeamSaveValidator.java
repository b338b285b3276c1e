/*
 * Validates saving a project team against stored data. It requires a unique number, a name unique
 * among siblings, a project, a single root team per project, no Chinese characters in the number
 * and, on edits, an unchanged stored team. validate reads the page's operationStatus from the
 * application cache, keyed by the page id in the operation options and by the app id of the first
 * row's entity type. When that status is "modify" or "saveandnew" the edit checks run; otherwise
 * only the "save" operation key runs saveValidate. Queries go to the base and struct entity
 * numbers held in the ProjectTeamPageInfoModel passed to the constructor, and several checks read
 * only the first row.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hr.hbp.common.util.HRObjectUtils;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

public class ProjTeamSaveValidator extends AbstractValidator {
    /* 项目实体属性 */
    private ProjectTeamPageInfoModel projectTeamPageInfoModel;
    /**
     * Path to the team's own id on the saved row, used to look up the stored team and its struct
     * records.
     */
    private static final String PROJTEAM_ID = "projteam.id";
    private static final String PROJTEAM_NAME = "projteam.name";
    /**
     * Set in validate before the cache lookup, which needs it to pick the application cache.
     */
    private String appId = null;

    /**
     * 无参构造方法
     */
    public ProjTeamSaveValidator() {
        super();
    }

    public ProjTeamSaveValidator(ProjectTeamPageInfoModel projectTeamPageInfoModel) {
        super();
        this.projectTeamPageInfoModel = projectTeamPageInfoModel;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        String operateKey = getOperateKey();
        // The app id must be assigned before getPageValueFromCacheByKey runs; dataEntities[0]
        // assumes at least one row.
        appId = ((MainEntityType)dataEntities[0].getDataEntity().getDataEntityType()).getAppId();
        // 从缓存中获取当前页面的状态值
        String operationStatus = this.getPageValueFromCacheByKey("operationStatus", String.class);
        // A null status (no pageId in the options) falls into this branch, so a save without a
        // page context gets the new-record checks.
        if (!"modify".equals(operationStatus) && !"saveandnew".equals(operationStatus)) {
            switch (operateKey) {
                case "save":
                    this.saveValidate(dataEntities);
                    break;
                default:
                    break;
            }
        } else {
            // The edit path skips checkNumber. That check does not exclude the team's own record,
            // so it would match the team's stored number.
            this.checkProjectTeamStatus(dataEntities);
            this.checkProject(dataEntities);
            this.checkSameLevelName(dataEntities, operationStatus);
            this.checkRootProject(dataEntities, operationStatus);
            this.checkNumberContainChinese(dataEntities);
        }
    }

    private void checkProjectTeamStatus(ExtendedDataEntity[] dataEntities) {
        // Collects the stored team ids so that all their enable codes come back in one query.
        List<Long> idList = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            idList.add(dataEntity.getLong(PROJTEAM_ID));
        }
        HRBaseServiceHelper serviceHelper =
            new HRBaseServiceHelper(this.projectTeamPageInfoModel.getProjectTeamBasePageNumber());
        DynamicObjectCollection originalCollection = serviceHelper.queryOriginalCollection("id,enable",
            new QFilter("id", "in", idList).toArray());
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Each row is compared with every returned record; only the record with the same id
            // matters.
            for (DynamicObject dynamicObject : originalCollection) {
                String enable = dynamicObject.getString("enable");
                // A stored enable code other than "2" rejects the save as stale data that needs a
                // page refresh.
                if (dynamicObject.getLong("id") == dataEntity.getLong(PROJTEAM_ID) && !"2".equals(enable)) {
                    String errorTips = ResManager.loadKDString("数据已被修改，请刷新页面！", "ProjTeamSaveValidator_4",
                        "hrmp-hbos-opplugin", new Object[] {});
                    addFatalErrorMessage(extendedDataEntity, errorTips);
                }
            }
        }
    }

    private void saveValidate(ExtendedDataEntity[] dataEntities) {
        // 判断存在性
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        this.checkNumber(dataEntities);
        this.checkSameLevelName(dataEntities, "save");
        this.checkProject(dataEntities);
        this.checkRootProject(dataEntities, "save");
        // 校验编码不能包含中文
        this.checkNumberContainChinese(dataEntities);
    }

    /**
     * 校验编码不能包含中文
     *
     * @param dataEntities
     */
    private void checkNumberContainChinese(ExtendedDataEntity[] dataEntities) {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String numberStr = dataEntity.getString("number");
            // The range U+4E00 to U+9FA5 covers the common CJK unified ideographs. find() fails
            // the row on the first such character anywhere, so "T团01" fails while "T-01" passes.
            Pattern chieseWordPattern = Pattern.compile("[\\u4e00-\\u9fa5]");
            Matcher chineseMatcher = chieseWordPattern.matcher(numberStr);
            boolean containChineseFlag = chineseMatcher.find();
            if (containChineseFlag) {
                String errorTips = ResManager.loadKDString("请输入英文、数字或特殊字符",
                        "ProjectTeamEditPlugin_6", "hrmp-hbos-formplugin", new Object[] {});
                // A non-fatal error, unlike the stale-data checks.
                this.addErrorMessage(extendedDataEntity, errorTips);
            }
        }

    }

    /**
     * 一个项目下只能有一个根项目团队
     *
     * @param dataEntities
     * @param operationStatus
     */
    private void checkRootProject(ExtendedDataEntity[] dataEntities, String operationStatus) {
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // Only rows with no parent team would become a project root, so rows that have a
            // parent skip this check.
            if (HRObjectUtils.isEmpty(dataEntity.getDynamicObject("parent"))) {
                DynamicObject projDyObj = dataEntity.getDynamicObject("project");
                // 所属项目为空时由 checkProject 提示
                if (HRObjectUtils.isEmpty(projDyObj)) {
                    continue;
                }
                QFilter projectFilter = new QFilter("projteam.project.id", "=", projDyObj.getLong("id"));
                QFilter projTeamFilter = new QFilter(PROJTEAM_ID, "=", dataEntity.getLong(PROJTEAM_ID));
                // Parent 0 marks a root record in the struct entity.
                QFilter parentFilter = new QFilter("parent", "=", 0L);
                HRBaseServiceHelper serviceHelper =
                    new HRBaseServiceHelper(this.projectTeamPageInfoModel.getProjectTeamStructPageNumber());
                // On modify or save-and-new, a team that is already the root of this project may
                // keep being root; only a team becoming root is checked.
                if ("modify".equals(operationStatus) || "saveandnew".equals(operationStatus)) {
                    boolean exists =
                        serviceHelper.isExists(new QFilter[] {projectFilter, projTeamFilter, parentFilter});
                    if (!exists) {
                        getErrorTip(extendedDataEntity, dataEntity, projectFilter, parentFilter, serviceHelper);
                    }
                }

                // A new team gets the error whenever its project already has any root team.
                if ("save".equals(operationStatus)) {
                    getErrorTip(extendedDataEntity, dataEntity, projectFilter, parentFilter, serviceHelper);
                }

            }
        }
    }

    /**
     * Looks up a root team of the project in the struct entity. If one exists, it reports that
     * team by name together with the saved row's project name; if none is found it adds nothing.
     */
    private void getErrorTip(ExtendedDataEntity extendedDataEntity, DynamicObject dataEntity, QFilter projectFilter,
        QFilter parentFilter, HRBaseServiceHelper serviceHelper) {
        DynamicObject baseDyObj = serviceHelper.queryOne(PROJTEAM_NAME, new QFilter[] {projectFilter, parentFilter});
        if (!HRObjectUtils.isEmpty(baseDyObj)) {
            String errorTip = String.format(
                    ResManager.loadKDString("项目【%s】已存在根项目团队【%s】，请重新选择。", "ProjTeamSaveValidator_3",
                            "hrmp-hbos-opplugin", new Object[]{}),
                    dataEntity.getString("project.name"), baseDyObj.getString(PROJTEAM_NAME));
            this.addErrorMessage(extendedDataEntity, errorTip);
        }
    }

    /**
     * 所属项目必填
     *
     * @param dataEntities
     */
    private void checkProject(ExtendedDataEntity[] dataEntities) {
        // Only the first row is checked; the other rows are not read.
        ExtendedDataEntity extendedDataEntity = dataEntities[0];
        DynamicObject projectDyObj = extendedDataEntity.getDataEntity().getDynamicObject("project");
        if (HRObjectUtils.isEmpty(projectDyObj)) {
            String errorTip = ResManager.loadKDString("所属项目不能为空！", "ProjTeamSaveValidator_2",
                "hrmp-hbos-opplugin", new Object[] {});
            this.addErrorMessage(extendedDataEntity, errorTip);
        }
    }

    /**
     * 同级项目团队名称不可重复
     *
     * @param dataEntities
     */
    private void checkSameLevelName(ExtendedDataEntity[] dataEntities, String operationStatus) {
        ExtendedDataEntity extendedDataEntity = dataEntities[0];
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        QFilter sameLevelFilter = null;
        // Siblings share the parent when there is one. Root teams count as siblings when their
        // projects belong to the same department.
        if (dataEntity.getLong("parent.id") != 0) {
            sameLevelFilter = new QFilter("parent", QCP.equals, dataEntity.getLong("parent.id"));
        } else {
            sameLevelFilter =
                new QFilter("project.department.id", QCP.equals, dataEntity.getLong("project.department.id"))
                    .and("parent", QCP.equals, 0L);
        }
        boolean exists = false;
        // On edit, the name check runs only when the name changed. The base entity is asked for a
        // record with this team id and the new name, and finding none means a rename. For example,
        // renaming team 5 from "A" to "B" finds no id 5 named "B", so "B" is then searched among
        // the siblings.
        if ("modify".equals(operationStatus) || "saveandnew".equals(operationStatus)) {
            // 判断名称是否有变化,名称有变化按照原流程走,名称没有变化取消校验
            QFilter projTeamNameFilter = new QFilter("name", QCP.equals, dataEntity.getString("name"));
            projTeamNameFilter.and("id", QCP.equals, dataEntity.getLong(PROJTEAM_ID));
            exists = !HRBaseDaoFactory.getInstance(this.projectTeamPageInfoModel.getProjectTeamBasePageNumber())
                .isExists(projTeamNameFilter);
            if (exists) {
                QFilter nameFilter = new QFilter(PROJTEAM_NAME, QCP.equals, dataEntity.getString("name"));
                exists = HRBaseDaoFactory.getInstance(this.projectTeamPageInfoModel.getProjectTeamStructPageNumber())
                    .isExists(new QFilter[] {nameFilter, sameLevelFilter});
            }

        } else {
            // For new teams, the first row's name is checked against sibling names without the
            // rename test.
            QFilter nameFilter = new QFilter(PROJTEAM_NAME, QCP.equals, dataEntity.getString("name"));
            exists =
                HRBaseDaoFactory.getInstance(this.projectTeamPageInfoModel.getProjectTeamStructPageNumber())
                    .isExists(new QFilter[] {nameFilter, sameLevelFilter});
        }
        if (exists) {
            String errorTip = ResManager.loadKDString("同级项目团队“名称”已存在，请修改", "ProjTeamSaveValidator_1",
                "hrmp-hbos-opplugin", new Object[] {});
            this.addErrorMessage(extendedDataEntity, errorTip);
        }
    }

    /**
     * 编码重复
     *
     * @param dataEntities
     */
    private void checkNumber(ExtendedDataEntity[] dataEntities) {
        // Only the first row's number is checked, against every stored team in the base entity;
        // any match fails.
        ExtendedDataEntity extendedDataEntity = dataEntities[0];
        QFilter qFilter = new QFilter("number", QCP.equals, extendedDataEntity.getDataEntity().getString("number"));
        boolean exists =
            HRBaseDaoFactory.getInstance(this.projectTeamPageInfoModel.getProjectTeamBasePageNumber())
                .isExists(qFilter);
        if (exists) {
            String errorTip =
                ResManager.loadKDString("编码重复，请重新填写", "ProjTeamSaveValidator_0", "hrmp-hbos-opplugin", new Object[] {});
            this.addErrorMessage(extendedDataEntity, errorTip);
        }
    }

    /**
     * 通过key获取缓存中值
     *
     * @param key
     * @param cls
     * @param <T>
     * @return
     */
    private <T> T getPageValueFromCacheByKey(String key, Class<T> cls) {
        // Without a pageId variable the lookup returns null instead of reading the cache.
        String pageId = (String)getOption().getVariables().getOrDefault("pageId", null);
        if (pageId == null) {
            return null;
        }
        // The key joins the account id, ".pagecache", the key, ".pageid." and the page id, with no
        // separator before the key. For key "operationStatus" and page "p1" it ends in
        // ".pagecacheoperationStatus.pageid.p1".
        String pageKey = CacheKeyUtil.getAcctId() + ".pagecache" + key + ".pageid." + pageId;
        IHRAppCache appCache = HRAppCache.get(appId);
        return appCache.get(pageKey, cls);
    }
}
