/*
 * Selects deals by buy-order serial and exact quantity. A deal with the matching serial but
 * another quantity fails.
 */
package kz.peldarix.next.model.storage.predicate;

import kz.peldarix.next.model.domain.DealHolder;

public class DealByOrderSerial implements Predicate<DealHolder>{
    private final String orderSerial;
    private final Long qty;

    public DealByOrderSerial(String orderSerial, Long qty) {
        this.orderSerial = orderSerial;
        this.qty = qty;
    }

    @Override
    public boolean matches(DealHolder dealHolder) {
        // Both getters must return non-null values.
        return dealHolder.getBuyOrderSerial().equals(orderSerial) && dealHolder.getQty().equals(qty);
    }
}
