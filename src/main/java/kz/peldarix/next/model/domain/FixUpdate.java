/*
 * Pairs a QuickFIX message with the object built from it.
 */
package kz.peldarix.next.model.domain;

import quickfix.Message;

public interface FixUpdate<M extends Message, T> {
    T getObject();
    M getMessage();
}
