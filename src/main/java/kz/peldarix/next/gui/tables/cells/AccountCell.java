/*
 * Displays an account's name in place of the account id held by the cell, fetched from the shared
 * in-memory storage. The last name found is kept on the cell and decides how an empty update is
 * handled.
 */
package kz.peldarix.next.gui.tables.cells;

import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;

public class AccountCell<K> extends DefaultCell<K, Long> {

    private static final Storage storage = InMemoryStorageImpl.getInstance();
    private String accName;

    @Override
    protected void updateItem(Long item, boolean empty) {
        // An empty cell is cleared only after some name has been cached. Otherwise it falls
        // through to the lookup branch with the item as given.
        if (empty && accName != null) {
            setText(null);
        } else {
            super.updateItem(item, empty);

            AccountHolder acc = storage.get(AccountHolder.class, item);

            // If no account matches the id, this branch sets no text of its own.
            if (acc != null) {
                accName = acc.getName();
                setText(accName);
            }
        }
    }
}
