/*
 * Selects account holders whose name equals the given name.
 */
package kz.peldarix.next.model.storage.predicate;

import kz.peldarix.next.model.domain.AccountHolder;

public class AccByNamePrdct implements Predicate<AccountHolder> {
    private String accName;

    public AccByNamePrdct(String accName) {
        this.accName = accName;
    }

    @Override
    public boolean matches(AccountHolder accountHolder) {
        // A holder with a null name throws NullPointerException here.
        return accountHolder.getName().equals(accName);
    }
}
