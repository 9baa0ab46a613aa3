/*
 * Selects positions that belong to one account id.
 */
package kz.peldarix.next.model.storage.predicate;

import kz.peldarix.next.model.domain.PositionHolder;

public class PositionByAccId implements Predicate<PositionHolder> {
    Long accId;
    public PositionByAccId(long accId) {
        this.accId = accId;
    }

    @Override
    public boolean matches(PositionHolder positionHolder) {
        // equals is called on the boxed id, so a null getAccId() gives false rather than throwing.
        return accId.equals(positionHolder.getAccId());
    }
}
