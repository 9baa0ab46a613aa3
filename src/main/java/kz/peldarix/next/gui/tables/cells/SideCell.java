package kz.peldarix.next.gui.tables.cells;

import javafx.geometry.Pos;

/**
 * Сторона заявки или сделки: текст из ключа label.side.&lt;side&gt;, покупка зелёным, продажа красным
 *
 * @param <K>
 */

public class SideCell<K> extends DefaultCell<K, Object> {

    public static final String BUY_ID = "green";
    public static final String SELL_ID = "red";

    public SideCell() {
        setAlignment(Pos.BASELINE_CENTER);
    }

    /**
     * The key uses the lower-cased side name, the same key the Excel export writes; a side with no
     * key shows its name.
     */
    @Override
    protected void updateItem(Object item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setId(null);
        } else {
            String side = item.toString().toLowerCase();
            String text = getString("label.side." + side);
            setText(text != null ? text : item.toString());
            setId("buy".equals(side) ? BUY_ID : SELL_ID);
        }
    }
}
