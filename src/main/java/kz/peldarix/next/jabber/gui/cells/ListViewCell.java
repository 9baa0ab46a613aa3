/*
 * Shows each roster User as its nick plus an online or offline icon.
 */
package kz.peldarix.next.jabber.gui.cells;

import javafx.scene.control.ListCell;
import javafx.scene.image.ImageView;

import kz.peldarix.next.jabber.gui.styles.icons.Icons;
import kz.peldarix.next.jabber.model.domain.User;

/**
 * A roster list cell: the user's nick with the online or offline icon.
 */
public class ListViewCell extends ListCell<User> {

    @Override
    protected void updateItem(User user, boolean empty) {
        super.updateItem(user, empty);
        // Cells are reused while the list scrolls, so an empty or null slot must drop the text and
        // icon left by its previous user.
        if (empty || user == null) {
            setText(null);
            setGraphic(null);
            return;
        }
        setText(user.getNick());
        setGraphic(new ImageView(user.isOnline() ? Icons.getOnlineIcon() : Icons.getOfflineIcon()));
    }
}
