/*
 * Shows a deal type code as localized text looked up under the key "text.<type>", falling back to
 * the raw code when the lookup returns null. It also sets a CSS id on the table row for the three
 * known deal types, so stylesheets can style swap, swap-leg and regular deal rows differently.
 */
package kz.peldarix.next.gui.tables.cells;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.TableRow;

/**
 * Красивое отображение
 *
 * @param <K>
 */

public class DealTypeCell<K> extends DefaultCell<K, String> {

    public static final String SWAP_DEAL = "SWAP_DEAL";
    public static final String SWAP_LEG_DEAL = "SWAP_LEG_DEAL";
    public static final String REG_DEAL = "REGULAR_DEAL";

    @Override
    protected void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);

        TableRow tr = getTableRow();

        if (empty || item == null) {
            setText("");
            if (tr != null) {
                // The row id is reset here, so a row reused for an empty slot does not keep the
                // styling of the deal it showed before.
                tr.setId("");
            }
        } else {
            String text = getString(String.format("text.%s", item));
            setText(text != null ? text : item);

            if (tr != null) {
                // For any type other than the three constants, the row id is left as it was.
                switch (item) {
                    case SWAP_DEAL:
                        tr.setId("swap-deal");
                        break;
                    case SWAP_LEG_DEAL:
                        tr.setId("swap-legs-deal");
                        break;
                    case REG_DEAL:
                        tr.setId("regular-deal");
                        break;
                }
            }
        }
    }

    private static void clearStatusClasses(List<String> styles) {
        List<String> toDel = new ArrayList<>();

        for (String style : styles) {
            if (style.startsWith("order-status-")) {
                toDel.add(style);
            }
        }

        styles.removeAll(toDel);
    }
}
