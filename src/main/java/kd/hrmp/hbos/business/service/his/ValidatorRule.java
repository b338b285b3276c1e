/*
 * One check reports through the context, not a return value.
 */
package kd.hrmp.hbos.business.service.his;

public interface ValidatorRule<T, C> {

    void validate(T data, C context);
}
