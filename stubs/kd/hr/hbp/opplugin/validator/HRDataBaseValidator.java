// Stand-in for the HR base layer's validator base; its own checks are none here.
package kd.hr.hbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class HRDataBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
