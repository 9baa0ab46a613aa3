package kz.peldarix.next.model.domain;

import quickfix.Message;

/**
 * A FIX message together with the domain object parsed from it, fired as FIX_EVENT data.
 */
public class FixUpdateImpl<M extends Message, T> implements FixUpdate<M, T> {
    private final M message;
    private final T object;

    public FixUpdateImpl(M message, T object) {
        this.message = message;
        this.object = object;
    }

    @Override
    public T getObject() {
        return object;
    }

    @Override
    public M getMessage() {
        return message;
    }
}
