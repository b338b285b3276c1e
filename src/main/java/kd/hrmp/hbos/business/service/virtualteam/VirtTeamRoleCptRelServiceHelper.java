/*
 * Writes virtual-team role cooperation relation rows through HRBaseServiceHelper. Save and update
 * take the entity from the first row, so all rows passed together must be of one entity. Enable
 * and disable take an entity number and ids, and both run through changeEnable, which reloads the
 * rows, stamps the state and today's date and writes them back in one update. Each entry point
 * returns without touching the store when given nothing.
 */
package kd.hrmp.hbos.business.service.virtualteam;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 虚拟团队角色协作关系的保存、更新、启用和禁用
 */
public class VirtTeamRoleCptRelServiceHelper {

    public static void enableRelations(List<Long> ids, String entityNumber) {
        changeEnable(ids, entityNumber, "1");
    }

    public static void disableRelations(List<Long> ids, String entityNumber) {
        changeEnable(ids, entityNumber, "0");
    }

    /**
     * 新增关系：未给业务状态的以启用状态保存，启用日期为当天
     */
    public static void saveRelations(DynamicObject[] relations) {
        if (relations.length == 0) {
            return;
        }
        for (DynamicObject relation : relations) {
            // Rows that already carry a state keep it, and their enabledate is left as given.
            if (HRStringUtils.isEmpty(relation.getString("enable"))) {
                relation.set("enable", "1");
                relation.set("enabledate", today());
            }
        }
        new HRBaseServiceHelper(relations[0].getDataEntityType().getName()).save(relations);
    }

    public static void updateRelations(DynamicObject[] relations) {
        if (relations.length == 0) {
            return;
        }
        new HRBaseServiceHelper(relations[0].getDataEntityType().getName()).update(relations);
    }

    /**
     * 业务状态的名称："0" 禁用，"1" 可用，"2" 待启用
     */
    public static String getEnableNameByCode(String code) {
        if ("0".equals(code)) {
            return ResManager.loadKDString("禁用", "VirtTeamRoleCptRelServiceHelper_0", "hrmp-hbos-business");
        }
        if ("1".equals(code)) {
            return ResManager.loadKDString("可用", "VirtTeamRoleCptRelServiceHelper_1", "hrmp-hbos-business");
        }
        if ("2".equals(code)) {
            return ResManager.loadKDString("待启用", "VirtTeamRoleCptRelServiceHelper_2", "hrmp-hbos-business");
        }
        // Any other code, null included, yields an empty string rather than an error.
        return "";
    }

    private static void changeEnable(List<Long> ids, String entityNumber, String enable) {
        if (ids.isEmpty()) {
            return;
        }
        HRBaseServiceHelper helper = new HRBaseServiceHelper(entityNumber);
        // Ids with no stored row are skipped without error.
        DynamicObject[] relations = helper.query("id,enable,enabledate,disabledate", new QFilter("id", "in", ids).toArray());
        for (DynamicObject relation : relations) {
            relation.set("enable", enable);
            // Enabling clears disabledate; disabling sets disabledate and leaves enabledate as it
            // was, so a disabled row still shows when it was last enabled.
            if ("1".equals(enable)) {
                relation.set("enabledate", today());
                relation.set("disabledate", null);
            } else {
                relation.set("disabledate", today());
            }
        }
        helper.update(relations);
    }

    private static Date today() {
        return HRDateTimeUtils.getTrancateDateFromDate(new Date());
    }
}
