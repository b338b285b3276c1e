/*
 * Checks a virtual-team role before it is saved. It first makes sure the role's number is not used
 * by another stored role. It then checks the dates: the end date must not fall before today or
 * before the start date, and the start date must not fall before the team's establishment date.
 * Only the first data entity is checked, and each failure adds a fatal error without stopping the
 * later checks.
 */
package kd.hrmp.hbos.opplugin.validator.virtualteam;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hrmp.hbos.common.model.virtteam.VirtTeamInfoModel;

public class VirtTeamRoleSaveValidator extends AbstractValidator {
    protected VirtTeamInfoModel virtTeamInfoModel;
    public VirtTeamRoleSaveValidator(VirtTeamInfoModel virtTeamInfoModel) {
        this.virtTeamInfoModel = virtTeamInfoModel;
    }

    @Override
    public void validate() {
        // Only the first entity in the batch is examined; the others pass through unchecked.
        DynamicObject dataEntity = this.getDataEntities()[0].getDataEntity();
        //校验编码是否重复
        checkExistNumber(dataEntity);
        //校验时间是否合法
        checkTimeIsLegal(dataEntity);

    }

    /**
     * Searches the roles entity named by the model for another row with the same number.
     */
    private void checkExistNumber(DynamicObject dataEntity) {
        String number = dataEntity.getString("number");
        HRBaseServiceHelper rolesHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamRolesPage());
        //构建查询条件--编码
        QFilter numberQfilter = new QFilter("number", "=",number);
        //构建不等于当前id的条件
        Long id = dataEntity.getLong("id");
        // Excluding the current id stops a role that is being edited from matching its own stored
        // row.
        if(null != id){
            QFilter idQfilter = new QFilter("id","!=",id);
            numberQfilter.and(idQfilter);
        }

        boolean exists = rolesHelper.isExists(numberQfilter);
        if(exists){
            this.addFatalErrorMessage(this.getDataEntities()[0], ResManager.loadKDString("编码值重复，请重新填写!","VirtTeamRoleSaveValidator_0","hrmp-hbos-opplugin"));
        }

    }
    private void checkTimeIsLegal(DynamicObject dataEntity){
        Date startdate = dataEntity.getDate("startdate");
        Date enddate = dataEntity.getDate("enddate");
        if(enddate != null){
            // The end-date checks run only when an end date is set, and an end date before today
            // is reported as well as one before the start date.
            if(HRDateTimeUtils.dayBefore(enddate,new Date())){
                this.addFatalErrorMessage(this.getDataEntities()[0], ResManager.loadKDString("失效日期需晚于当前时间","VirtTeamRoleSaveValidator_1","hrmp-hbos-opplugin"));
            }
            if(HRDateTimeUtils.dayBefore(enddate,startdate)){
                this.addFatalErrorMessage(this.getDataEntities()[0], ResManager.loadKDString("失效日期需晚于生效时间","VirtTeamRoleSaveValidator_2","hrmp-hbos-opplugin"));
            }
        }
        //生效日期不能早于团队成立日期
        if(dataEntity.get("virtteamid") !=null){
            // The team's establishment date is read from the base entity by the id of the team
            // this role references.
            Long virtteamId = dataEntity.getLong("virtteamid.id");
            HRBaseServiceHelper helper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamBasePage());
            QFilter idQfilter = new QFilter("id", "=",virtteamId);
            DynamicObject virtteamBase = helper.queryOne("establishmentdate", new QFilter[]{idQfilter});
            // The result of queryOne is used directly, so the referenced team must exist in the
            // base entity.
            if(HRDateTimeUtils.dayBefore(startdate,virtteamBase.getDate("establishmentdate"))){
                this.addFatalErrorMessage(this.getDataEntities()[0], ResManager.loadKDString("生效日期需晚于团队成立日期","VirtTeamRoleSaveValidator_3","hrmp-hbos-opplugin"));
            }
        }
    }


}
