/*
 * Contract for a store that files objects by class and id, fetches or removes one by id, and
 * selects objects of a class with a Predicate.
 */
package kz.peldarix.next.model.storage;

import java.util.List;

import kz.peldarix.next.model.domain.Holder;
import kz.peldarix.next.model.storage.predicate.Predicate;

public interface Storage {
    <T> T get(Class<T> type, Object symbol);

    void put(Object obj, Object id);

    void put(Holder holder);

    Object remove(Class type, Object symbol);

    <T> T findFirst(Class<T> type,  Predicate<T> predicate);

    <T> List<T> findAll(Class<T> type,  Predicate<T> predicate);

    <T> List<T> findAll(Class<T> type);
}
