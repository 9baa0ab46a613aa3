package kz.peldarix.next.gui.custom.controle;

import javafx.scene.control.ContextMenu;

/**
 * Контекстное меню, которое знает, к какой таблице оно относится
 */
public class TableContextMenu extends ContextMenu {

    /**
     * Identifies the table the menu belongs to, e.g. a day-position table type or date.
     */
    private final String tableId;

    public TableContextMenu(String tableId) {
        this.tableId = tableId;
    }

    public String getTableId() {
        return tableId;
    }
}
