/*
 * Rules are added one by one, then run on one item.
 */
package kd.hrmp.hbos.business.service.his;

public interface ValidatorChain<T, C> {

    ValidatorChain<T, C> buildChain(ValidatorRule<T, C> rule);

    void doValidate(T data, C context);
}
