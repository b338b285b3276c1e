/*
 * Disables positions by registering one validator, built from the position multi-version page
 * model, on the disable operation.
 */
package kd.hrmp.hbos.opplugin.web;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.business.service.position.PositionModelService;
import kd.hrmp.hbos.common.model.PositionPageInfoModel;
import kd.hrmp.hbos.opplugin.web.validate.PositionDisableOpValidator;

/**
 * 禁用岗位Op
 */
public class PositionDisableOp extends HRDataBaseOp {

    /**
     * 获取多版本模型
     */
    protected PositionPageInfoModel getModelInfo() {
        return PositionModelService.getPositionPageInfo();
    }


    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // The model is fetched again on each call.
        e.addValidator(new PositionDisableOpValidator(getModelInfo()));
    }
}
