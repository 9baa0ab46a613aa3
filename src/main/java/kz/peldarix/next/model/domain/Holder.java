/*
 * Gives domain objects one key that callers can look them up by.
 */
package kz.peldarix.next.model.domain;

public interface Holder {
    Object getKey();
}
