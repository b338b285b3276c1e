/*
 * Checks a virtual team for a unique number and a unique name among its siblings. validate() reads
 * the page id from the operation variables and the operation status from the page cache. A
 * "modify" status runs both checks in edit mode; otherwise only the "save" operate key runs them,
 * in create mode. In edit mode the bill's primary key is first mapped to its base-table id through
 * getVirtTeamBaseId, so that the team's own stored row is excluded from both lookups. Failures are
 * added as ordinary, not fatal, errors.
 */
package kd.hrmp.hbos.opplugin.validator.virtualteam;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.dao.factory.HRBaseDaoFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRArrayUtils;
import kd.hrmp.hbos.business.service.virtualteam.util.VirtTeamPageCacheHelper;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

/**
 * 虚拟团队保存校验
 */
public class VirtTeamSaveValidator extends AbstractValidator {
    /**
     * 虚拟团队信息模型
     */
    private VirtTeamInfoModel virtTeamInfoModel;

    public VirtTeamSaveValidator(VirtTeamInfoModel virtTeamInfoModel) {
        this.virtTeamInfoModel = virtTeamInfoModel;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        String operateKey = this.getOperateKey();

        // Without the "virtteam_pageid" variable the page id is null, and that null is passed
        // straight to the cache lookup.
        String pageId = (String)this.getOption().getVariables().getOrDefault("virtteam_pageid", null);
        String operationStatus = VirtTeamPageCacheHelper.getCache("operationStatus", pageId);
        // The modify status takes priority over the operate key, so any operation on a page in
        // modify mode runs the checks in edit mode.
        if ("modify".equals(operationStatus)) {
            saveValidate(dataEntities,true);
        }else {
            switch (operateKey) {
                case "save":
                    saveValidate(dataEntities,false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * 保存校验
     */
    private void saveValidate(ExtendedDataEntity[] dataEntities,boolean isModify) {
        //无单据时不校验
        if (HRArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        //校验编码唯一性
        checkNumber(dataEntities,isModify);
        //校验同级名称唯一性
        checkSameLevelName(dataEntities,isModify);
    }

    /**
     * 校验同级名称唯一性
     */
    private void checkSameLevelName(ExtendedDataEntity[] dataEntities,boolean isModify) {
        ExtendedDataEntity extendedDataEntity = dataEntities[0];
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();

        QFilter nameFilter;
        // In edit mode, a team with the same name only counts when its base id differs from this
        // team's base id.
        if(!isModify) {
            //保存校验，名称=
            nameFilter = new QFilter("virtteam.name", "=", dataEntity.getString("name"));
        }else{
            //修改校验，名称=，团队id!=
            nameFilter = new QFilter("virtteam.name", "=", dataEntity.getString("name")).and(new QFilter("virtteam.id", "!=", getVirtTeamBaseId((Long) extendedDataEntity.getBillPkId())));
        }

        //无上级团队时 parent 为 0，按所属行政组织区分同级
        QFilter sameLevelFilter = null;
        // A non-zero parent id limits siblings to teams under that parent. A zero parent (top
        // level) instead limits them to top-level teams of the same administrative organization,
        // so two top-level teams under different organizations may share a name.
        if(dataEntity.getLong("parent.id") != 0L){
            sameLevelFilter = new QFilter("parent","=",dataEntity.getLong("parent.id"));
        }else {
            sameLevelFilter = new QFilter("parent","=",0);
            sameLevelFilter.and("virtteam.belongadminorg.id","=",dataEntity.getLong("belongadminorg.id"));
        }
        // The two filters are passed as an array and searched in the team structure entity.
        boolean exists = HRBaseDaoFactory.getInstance(virtTeamInfoModel.getVirtTeamStructPage()).isExists(new QFilter[]{nameFilter,sameLevelFilter});
        if (exists) {
            String errorTip = ResManager.loadKDString("同级虚拟团队“名称”已存在，请修改", "VirtTeamSaveValidator_2", "hrmp-hbos-opplugin");
            this.addErrorMessage(extendedDataEntity, errorTip);
        }
    }

    /**
     * 校验编码唯一性
     */
    private void checkNumber(ExtendedDataEntity[] dataEntities,boolean isModify) {
        // Only the first entity is checked for number uniqueness.
        ExtendedDataEntity extendedDataEntity = dataEntities[0];

        QFilter qFilter;
        if(!isModify){
            //保存校验，编码=
            qFilter = new QFilter("number", "=", extendedDataEntity.getDataEntity().getString("number"));
        }else{
            //修改校验，编码=，id!=
            qFilter = new QFilter("number", "=", extendedDataEntity.getDataEntity().getString("number")).and(new QFilter("id", "!=", getVirtTeamBaseId((Long) extendedDataEntity.getBillPkId())));
        }

        // Number uniqueness is checked against the base entity, which is why the exclusion uses
        // the base id rather than the bill's own key.
        boolean exists = HRBaseDaoFactory.getInstance(virtTeamInfoModel.getVirtTeamBasePage()).isExists(qFilter);
        if (exists) {
            String errorTip = ResManager.loadKDString("“编码”已存在，请修改", "VirtTeamSaveValidator_0", "hrmp-hbos-opplugin");
            this.addErrorMessage(extendedDataEntity, errorTip);
        }
    }

    /**
     * 团队基础信息表id
     */
    private Long getVirtTeamBaseId(Long virtTeamId){
        // Reads the row of the virtual team entity whose id is the bill key and returns its
        // "virtteam.id" link. The row must exist, because its result is used without a null check.
        HRBaseServiceHelper virtteamHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtualTeamPage());
        DynamicObject virtteam = virtteamHelper.queryOne("virtteam.id", new QFilter[]{new QFilter("id", "=",virtTeamId)});
        return virtteam.getLong("virtteam.id");
    }

}
