/*
 * Process-wide in-memory object store, split first by each object's exact runtime class and then
 * by id. Partitions are reached only through methods synchronized on the instance. Each partition
 * is a synchronized TreeMap, so ids in one partition must be mutually comparable, and lookups and
 * scans run in ascending id order. A single instance is built eagerly in the static initializer
 * and reached through getInstance.
 */
package kz.peldarix.next.model.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kz.peldarix.next.model.domain.Holder;
import kz.peldarix.next.model.storage.predicate.Predicate;

import org.cliffc.high_scale_lib.NonBlockingHashMap;

public class InMemoryStorageImpl implements Storage {
    /**
     * Keys are Class objects from getClass(), so a lookup by a superclass never finds an object
     * stored as a subclass.
     */
    private final Map<Object, Map<Object, Object>> objectsMap = new NonBlockingHashMap<>();

    @SuppressWarnings("unchecked")
    public synchronized <T> T get(Class<T> type, Object symbol) {
        Map<Object, Object> objs = objectsMap.get(type);
        if (objs != null) {
            Object o = objs.get(symbol);
            // A missing partition, a missing id or an object of another type each give null.
            if (o != null && type.isInstance(o)) {
                return type.cast(o);
            }
        }
        return null;
    }

    public synchronized void put(Object obj, Object id) {
        Class<?> type = obj.getClass();
        Map<Object, Object> objs = objectsMap.get(type);
        if (objs == null) {
            objs = Collections.synchronizedSortedMap(new TreeMap<>());
            objectsMap.put(type, objs);
        }
        // The TreeMap rejects a null id with NullPointerException and rejects ids that are not
        // mutually Comparable with ClassCastException.
        objs.put(id, obj);
    }

    public synchronized void put(Holder holder) {
        // The check runs before anything is created, so a keyless holder leaves storage unchanged.
        // A later holder whose key has the same value replaces the earlier one.
        if (holder.getKey() == null) {
            throw new NullPointerException("Holders key is null");
        }
        Class<?> type = holder.getClass();
        Map<Object, Object> objs = objectsMap.get(type);
        if (objs == null) {
            objs = Collections.synchronizedSortedMap(new TreeMap<>());
            objectsMap.put(type, objs);
        }
        objs.put(holder.getKey(), holder);
    }

    public synchronized Object remove(Class type, Object symbol) {
        Map<Object, Object> objs = objectsMap.get(type);
        if (objs != null) {
            return objs.remove(symbol);
        }
        return null;
    }

    public synchronized Collection getAll(Class<?> type) {
        Map<Object, Object> objs = objectsMap.get(type);
        if (objs != null) {
            // Returns the live values view of the partition, not a copy, so later puts and removes
            // show through it. An unknown type gives null rather than an empty collection.
            return objs.values();
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> T findFirst(Class<T> type, Predicate<T> predicate) {
        Map<Object, Object> objs = objectsMap.get(type);
        if (objs != null) {
            // Scans in ascending id order, so the match with the smallest id wins.
            for (Object o : objs.values()) {
                if (type.isInstance(o)) {
                    T t = type.cast(o);
                    if (predicate.matches(t)) {
                        return t;
                    }
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public synchronized <T> List<T> findAll(Class<T> type, Predicate<T> predicate) {
        Map<Object, Object> objs = objectsMap.get(type);
        if (objs != null) {
            List<T> res = new ArrayList<>();
            for (Object o : objs.values()) {
                if (type.isInstance(o)) {
                    T t = type.cast(o);
                    if (predicate.matches(t)) {
                        res.add(t);
                    }
                }
            }
            return res;
        }
        // An empty (mutable) list when nothing was ever stored for the type: callers size, sort
        // and iterate it, e.g. the order form falls back to the XML calendar on an empty result.
        return new ArrayList<>();
    }

    @Override
    public <T> List<T> findAll(Class<T> type) {
        return findAll(type, t -> true);
    }

    private static final Storage instance;

    public static Storage getInstance() {
        return instance;
    }

    private InMemoryStorageImpl() {
        //Disallow
    }

    static {
        instance = new InMemoryStorageImpl();
    }
}
