/*
 * Keeps one user status as an observable JavaFX property, starting at TECHNICAL_DISCONNECT_OVER,
 * and copies statuses between holders. getKey returns the constant 0, so every instance has the
 * same storage key, and InMemoryStorageImpl.put(Holder) keeps at most one per class, replacing the
 * previous one.
 */
package kz.peldarix.next.model.domain;

import java.util.ResourceBundle;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

import kz.peldarix.fix.UserStatus;
import kz.peldarix.next.utils.FilterHelper;

public class UserStatusHolder implements Holder, FilterHelper.Stringify {
    private final ObjectProperty<UserStatus> status;
    /**
     * Becomes true on the first setStatus call and is never set back to false here.
     */
    private final BooleanProperty hasStatus = new SimpleBooleanProperty();

    @Override
    public Object getKey() {
        return 0;
    }

    @Override
    public String getString(ResourceBundle bundle) {
        StringBuilder result = new StringBuilder();

        result.append("\t").append("id:").append(getKey()).append("\n");

        result.append("\t").append("Status:").append(status).append("\n");

        return result.toString();
    }

    public UserStatusHolder() {
        status = new SimpleObjectProperty<>(UserStatus.TECHNICAL_DISCONNECT_OVER);
    }

    /**
     * Copies only the status, and through setStatus this also raises hasStatus even when the value
     * is unchanged.
     */
    public void updateUserStatus(UserStatusHolder newUserStatus) {
        setStatus(newUserStatus.getStatus());
    }

    public UserStatus getStatus() {
        return status.get();
    }

    public ObjectProperty<UserStatus> statusProperty() {
        return status;
    }

    public void setStatus(UserStatus status) {
        this.status.setValue(status);
        hasStatus.setValue(true);
    }
}
