// Stand-in for the platform's event args of onAddValidators.
package kd.bos.entity.plugin;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.validate.AbstractValidator;

public class AddValidatorsEventArgs {

    private final List<AbstractValidator> validators;
    private final DynamicObject[] dataEntities;

    public AddValidatorsEventArgs(List<AbstractValidator> validators, DynamicObject[] dataEntities) {
        this.validators = validators;
        this.dataEntities = dataEntities;
    }

    public void addValidator(AbstractValidator validator) {
        validators.add(validator);
    }

    public List<AbstractValidator> getValidators() {
        return validators;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
