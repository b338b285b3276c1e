/*
 * Validates the confirm step of disbanding a virtual team, only for the donothing_confirm
 * operation. The disband date comes from the first operation entity, while the team is loaded from
 * the base page by the "id" variable of the operation option. A missing or future disband date
 * stops with a single fatal error. Otherwise both the establishment-date check and the enabled
 * check run, and each may add its own error.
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

/**
 * @Description 作废页面确定按钮的校验
 */
public class VirtTeamDiscardComfirmValidator extends AbstractValidator {
    /**
     * 虚拟团队信息模型
     */
    protected VirtTeamInfoModel virtTeamInfoModel;

    private static final String DISBAND_DATE = "disbanddate";

    private static final String DONOTHING_CONFIRM = "donothing_confirm";

    public VirtTeamDiscardComfirmValidator(final VirtTeamInfoModel virtTeamInfoModel) {
        this.virtTeamInfoModel = virtTeamInfoModel;
    }

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        switch (operateKey) {
            case DONOTHING_CONFIRM:
                discardValidate();
                break;
            default:
                break;
        }
    }

    private void discardValidate() {
        // Only the first entity is read, and every error here is attached to it.
        Date disbanddate = getDataEntities()[0].getDataEntity().getDate(DISBAND_DATE);
        if (null == disbanddate) {
            addFatalErrorMessage(this.getDataEntities()[0], ResManager.loadKDString("解散日期不能为空", "VirtTeamDiscardComfirmValidator_0", "hrmp-hbos-opplugin"));
            return;
        }
        // Dates after today are rejected, so today and earlier dates pass.
        boolean dayAfter = HRDateTimeUtils.dayAfter(disbanddate, new Date());
        if (dayAfter) {
            addFatalErrorMessage(this.getDataEntities()[0], ResManager.loadKDString("解散日期请选择今天及以前的日期", "VirtTeamDiscardComfirmValidator_1", "hrmp-hbos-opplugin"));
            return;
        }
        // The team to disband is found by the option variable "id", not by the entity being
        // validated.
        String id = this.getOption().getVariableValue("id");
        QFilter qFilter = new QFilter("id", "=", id);
        HRBaseServiceHelper serviceHelper = new HRBaseServiceHelper(virtTeamInfoModel.getVirtTeamBasePage());
        DynamicObject discardVirtteam = serviceHelper.queryOne("enable,establishmentdate", new QFilter[]{qFilter});
        Date establishDate = discardVirtteam.getDate("establishmentdate");
        Date discardDate = this.getDataEntities()[0].getDataEntity().getDate(DISBAND_DATE);
        // The disband date is read again here and is the same value checked above, so it is known
        // to be non-null.
        if (HRDateTimeUtils.dayBefore(discardDate, establishDate)) {
            addFatalErrorMessage(this.getDataEntities()[0], ResManager.loadKDString("解散日期不能早于成立日期", "VirtTeamDiscardComfirmValidator_2", "hrmp-hbos-opplugin"));
        }
        // Status "1" means enabled; this check runs even when the date check above has already
        // added an error.
        String enable = discardVirtteam.getString("enable");
        if (!enable.equals("1")) {
            addFatalErrorMessage(this.getDataEntities()[0], ResManager.loadKDString("只能解散已启用数据。", "VirtTeamDiscardComfirmValidator_3", "hrmp-hbos-opplugin"));
        }
    }
}
