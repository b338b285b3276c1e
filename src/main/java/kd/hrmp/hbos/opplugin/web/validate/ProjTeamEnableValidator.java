/*
 * Checks an enable operation by comparing the submitted records with the stored enable state of
 * their project teams. A page-cache flag chosen by the page id in the operation options decides
 * where each team id comes from. When the flag is "enable" the entities are structure rows, and
 * projteam.id is used; otherwise each entity's own id is used. One query fetches id and enable for
 * all those teams. Only on the "enable" path does a stored team whose enable is not "2" mark its
 * entity as stale.
 */
package kd.hrmp.hbos.opplugin.web.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.cache.CacheKeyUtil;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.cache.HRAppCache;
import kd.hr.hbp.common.cache.IHRAppCache;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hrmp.hbos.common.model.ProjectTeamPageInfoModel;

/**
 * ProjTeamEnable[启用] Validator
 */
public class ProjTeamEnableValidator extends AbstractValidator {

    private ProjectTeamPageInfoModel projectTeamPageInfoModel;

    public ProjTeamEnableValidator(ProjectTeamPageInfoModel projectTeamPageInfoModel) {
        this.projectTeamPageInfoModel = projectTeamPageInfoModel;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // Sized to the batch because exactly one id is added per entity.
        List<Long> idList = new ArrayList<>(dataEntities.length);
        //通过页面传递过来的参数，是项目团队架构页面跳转过来，还是维度列表跳转过来，构建Id列表
        String appId = ((MainEntityType) dataEntities[0].getDataEntity().getDataEntityType()).getAppId();//获得元数据的appid值
        String pageValue = getPageValueFromCacheByKey("operationStatus", String.class, appId);//拿到维度列表传过来的操作状态参数
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            if ("enable".equals(pageValue)) {
                idList.add(dataEntity.getLong("projteam.id"));
            } else {
                idList.add(dataEntity.getLong("id"));
            }
        }
        //查询得到Id列表，构建集合D
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(this.projectTeamPageInfoModel.getProjectTeamBasePageNumber());
        // A single query covers the whole batch instead of one query per entity.
        DynamicObjectCollection originalCollection = serviceHelper.queryOriginalCollection("id,enable", new QFilter("id", QCP.in, idList).toArray());
        //遍历集合D
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            // This nested loop compares every entity with every fetched row. A batch of n teams
            // gives n by n checks, and a match adds one error.
            for (DynamicObject dynamicObject : originalCollection) {
                long projTeamId = 0;
                // 如果是架构来的，遍历每一个Id，如果Id存在，看启用状态，最终都只能启用未启用的数据
                if ("enable".equals(pageValue)) {
                    projTeamId = dataEntity.getLong("projteam.id");
                    String enable = dynamicObject.getString("enable");
                    // Example: a structure row pointing at team 7 whose stored enable is "1"
                    // fails, while "2" passes. Off the "enable" path no error is ever added.
                    if (dynamicObject.getLong("id") == projTeamId && !"2".equals(enable)) {
                        String errorTips = ResManager.loadKDString("数据已被修改，请刷新页面！",
                                "ProjTeamSaveValidator_4",
                                "hrmp-hbos-opplugin", new Object[0]);
                        this.addFatalErrorMessage(extendedDataEntity, errorTips);
                    }
                }
            }
        }
    }

    /**
     * 获取是项目团队架构页面，还是项目团队列表页面标识，用于分辨从那个页面跳转过来的
     *
     * @param key   页面缓存的key
     * @param cls   拟将获取的值的类型
     * @param appId 应用id
     * @return 缓存中的值，无pageId时为null
     */

    private <T> T getPageValueFromCacheByKey(String key, Class<T> cls, String appId) {
        // Without a "pageId" option variable the method returns null, so validate falls back to
        // the entities' own ids.
        String pageId = (String) this.getOption().getVariables().getOrDefault("pageId",
                null);
        if (pageId == null) {
            return null;
        } else {
            // No separator is placed between ".pagecache" and the key. With key "operationStatus"
            // and page "p1", the key is the account id followed by
            // ".pagecacheoperationStatus.pageid.p1".
            String pageKey = CacheKeyUtil.getAcctId() + ".pagecache" + key + ".pageid." + pageId;
            IHRAppCache appCache = HRAppCache.get(appId);
            return appCache.get(pageKey, cls);
        }
    }

}
