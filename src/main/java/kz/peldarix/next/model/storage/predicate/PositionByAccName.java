/*
 * Selects positions whose account name equals the given name.
 */
package kz.peldarix.next.model.storage.predicate;

import kz.peldarix.next.model.domain.PositionHolder;

public class PositionByAccName implements Predicate<PositionHolder> {
    String name;
    public PositionByAccName(String name) {
        this.name = name;
    }

    @Override
    public boolean matches(PositionHolder positionHolder) {
        // equals is called on the stored name, so a null getAccount() gives false, while a
        // predicate built with a null name throws NullPointerException.
        return name.equals(positionHolder.getAccount());
    }
}
