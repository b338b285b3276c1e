/*
 * buildChain returns the same chain, so rules can be added by chained calls. doValidate runs every
 * rule in list order on the same bill and context.
 */
package kd.hrmp.hbos.business.service.his.impl;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.hrmp.hbos.business.service.his.AdminOrgValidContext;
import kd.hrmp.hbos.business.service.his.ValidatorChain;
import kd.hrmp.hbos.business.service.his.ValidatorRule;

/**
 * The rules of an admin org change bill, run in the order they were added.
 */
public class AdminOrgValidatorChain implements ValidatorChain<DynamicObject, AdminOrgValidContext> {

    private final List<ValidatorRule<DynamicObject, AdminOrgValidContext>> rules = new ArrayList<>();

    @Override
    public ValidatorChain<DynamicObject, AdminOrgValidContext> buildChain(ValidatorRule<DynamicObject, AdminOrgValidContext> rule) {
        rules.add(rule);
        return this;
    }

    @Override
    public void doValidate(DynamicObject data, AdminOrgValidContext context) {
        // The loop never stops early. Errors only collect in the context, so every rule runs even
        // after an earlier one has failed, unless a rule throws.
        for (ValidatorRule<DynamicObject, AdminOrgValidContext> rule : rules) {
            rule.validate(data, context);
        }
    }
}
