/*
 * Single-method test that Storage.findFirst and findAll apply to each stored object.
 */
package kz.peldarix.next.model.storage.predicate;

public interface Predicate<T> {
    boolean matches(T obj);
}
