/*
 * Attaches a validator that runs on delete of person-role relations; the deletion itself is left
 * to the base class.
 */
package kd.hrmp.hbos.opplugin.web;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.hrmp.hbos.opplugin.web.validate.PersonRoleRelDeleteValidator;

public class PersonRoleRelDeleteOp extends HRDataBaseOp {

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new PersonRoleRelDeleteValidator());
    }
}
