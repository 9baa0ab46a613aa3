package kz.peldarix.next.gui.xml;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

import org.jdom2.Element;

/**
 * Writes a table's columns (order, width, visibility, sort) to an element and reads them back.
 * A column is known by its id (the fx:id) and, when it has none, by its header text.
 */
public class XmlTableSerializer {

    public static final String XML_COLUMN_EL = "column";
    public static final String XML_ID = "id";
    public static final String XML_WIDTH = "width";
    public static final String XML_VISIBLE = "visible";
    public static final String XML_SORT_TYPE = "sort_type";
    public static final String XML_SORT_INDEX = "sort_index";

    /**
     * The sort order found by the last deserializeTable / deserializeColumns call. Callers read it
     * right after that call.
     */
    private static ObservableList<TableColumn<?, ?>> xmlSortOrder = FXCollections.observableArrayList();

    /**
     * One column element per column, in the table's order. Returns null for a null table or name.
     */
    public static Element serializeTable(TableView<?> table, String elName) {
        if (table == null || elName == null) {
            return null;
        }
        Element el = new Element(elName);
        List<? extends TableColumn<?, ?>> sortOrder = table.getSortOrder();
        for (TableColumn<?, ?> col : table.getColumns()) {
            Element colEl = new Element(XML_COLUMN_EL);
            colEl.setAttribute(XML_ID, getKey(col));
            colEl.setAttribute(XML_WIDTH, Double.toString(col.getWidth()));
            colEl.setAttribute(XML_VISIBLE, Boolean.toString(col.isVisible()));
            colEl.setAttribute(XML_SORT_TYPE, col.getSortType().name());
            colEl.setAttribute(XML_SORT_INDEX, Integer.toString(sortOrder.indexOf(col)));
            el.addContent(colEl);
        }
        return el;
    }

    /**
     * Puts the table's columns in the saved order and applies the saved widths, visibility and
     * sort types. The saved sort order is then read with getXmlSortOrder().
     */
    public static <S> void deserializeTable(TableView<S> table, Element el) {
        ObservableList<TableColumn<S, ?>> columns = deserializeColumns(table, el);
        if (table != null && !columns.isEmpty()) {
            table.getColumns().setAll(columns);
        }
    }

    /**
     * Same as deserializeTable, but the columns are only returned in the saved order, not set on
     * the table. Columns the element doesn't name keep their place after the named ones.
     */
    public static <S> ObservableList<TableColumn<S, ?>> deserializeColumns(TableView<S> table, Element el) {
        ObservableList<TableColumn<S, ?>> result = FXCollections.observableArrayList();
        xmlSortOrder = FXCollections.observableArrayList();
        if (table == null) {
            return result;
        }
        if (el == null) {
            result.addAll(table.getColumns());
            return result;
        }

        Map<Integer, TableColumn<S, ?>> sorted = new TreeMap<>();
        for (Element colEl : el.getChildren(XML_COLUMN_EL)) {
            TableColumn<S, ?> col = findColumn(table, colEl.getAttributeValue(XML_ID));
            if (col == null || result.contains(col)) {
                continue;
            }
            String width = colEl.getAttributeValue(XML_WIDTH);
            if (width != null) {
                col.setPrefWidth(Double.parseDouble(width));
            }
            String visible = colEl.getAttributeValue(XML_VISIBLE);
            if (visible != null) {
                col.setVisible(Boolean.parseBoolean(visible));
            }
            String sortType = colEl.getAttributeValue(XML_SORT_TYPE);
            if (sortType != null) {
                col.setSortType(TableColumn.SortType.valueOf(sortType));
            }
            String sortIndex = colEl.getAttributeValue(XML_SORT_INDEX);
            if (sortIndex != null && Integer.parseInt(sortIndex) >= 0) {
                sorted.put(Integer.parseInt(sortIndex), col);
            }
            result.add(col);
        }

        List<TableColumn<S, ?>> rest = new ArrayList<>(table.getColumns());
        rest.removeAll(result);
        result.addAll(rest);
        xmlSortOrder.addAll(sorted.values());
        return result;
    }

    @SuppressWarnings("unchecked")
    public static <S> ObservableList<TableColumn<S, ?>> getXmlSortOrder() {
        return (ObservableList<TableColumn<S, ?>>) (ObservableList<?>) xmlSortOrder;
    }

    private static String getKey(TableColumn<?, ?> col) {
        if (col.getId() != null) {
            return col.getId();
        }
        return col.getText() != null ? col.getText() : "";
    }

    private static <S> TableColumn<S, ?> findColumn(TableView<S> table, String key) {
        if (key == null) {
            return null;
        }
        for (TableColumn<S, ?> col : table.getColumns()) {
            if (key.equals(getKey(col))) {
                return col;
            }
        }
        return null;
    }
}
