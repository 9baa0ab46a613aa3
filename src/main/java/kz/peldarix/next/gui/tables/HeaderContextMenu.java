/*
 * Builds column-visibility menus for table headers. Each overload creates one ContextMenu, adds a
 * CheckMenuItem per eligible column that shows whether the column is visible, and sets that same
 * menu on every eligible column, so right-clicking any of those headers shows the full list.
 * Columns whose inline style contains "always-visible:true" get no item and no menu; the
 * TableAction overload instead picks columns by header text and sets the menu on every top-level
 * column. Toggling an item sets the column's visibility, and HideController also runs a callback.
 * sortColumns reorders a column list to the table's order.
 */
package kz.peldarix.next.gui.tables;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckMenuItem;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;

public class HeaderContextMenu {

    /**
     * Lists only the table's top-level columns; nested child columns get no item. A table with no
     * columns gets no menu.
     */
    public static void createHeaderContextMenu(TableView table) {

        if (table == null) {
            throw new NullPointerException ("Table must be not null");
        }

        ObservableList<TableColumn<Object, ?>> columnList = table.getColumns();

        if (!columnList.isEmpty()) {
            ContextMenu contextMenu = new ContextMenu();

            for (TableColumn<Object, ?> tc : columnList) {

                // A plain substring test, so the text must appear exactly: "always-visible:true"
                // inside a longer style matches, but "always-visible: true" with a space does not.
                boolean alwaysVisible = tc.getStyle() != null && tc.getStyle().contains("always-visible:true");
                if (!alwaysVisible) {
                    CheckMenuItem checkBox = new CheckMenuItem(tc.getText());
                    checkBox.setOnAction(new ColumnController(tc));
                    checkBox.setSelected(tc.isVisible());

                    contextMenu.getItems().add(checkBox);
                    tc.setContextMenu(contextMenu);
                }
            }
        }
    }

    /**
     * A null or empty array does nothing. A null element throws when its style is read.
     */
    public static void createHeaderContextMenu(TableView table, TableColumn<Object, ?>... columns) {

        if (table == null) {
            throw new NullPointerException ("Table must be not null");
        }

        if (columns != null && columns.length > 0) {
            ContextMenu contextMenu = new ContextMenu();
            for (TableColumn<Object, ?> tc : columns) {
                boolean alwaysVisible = tc.getStyle() != null && tc.getStyle().contains("always-visible:true");
                if (!alwaysVisible) {
                    CheckMenuItem checkBox = new CheckMenuItem(tc.getText());
                    checkBox.setOnAction(new ColumnController(tc));
                    checkBox.setSelected(tc.isVisible());

                    contextMenu.getItems().add(checkBox);
                    tc.setContextMenu(contextMenu);
                }
            }
        }
    }

    /**
     * Сортирует порядок TableColumn.
     * Порядок колонок указывается в TableView columns
     */
    public static List<TableColumn> sortColumns(List<TableColumn> colsToContMenu, TableView table) {
        ObservableList<TableColumn<Object, ?>> columns = table.getColumns();
        List<String> colNames = new ArrayList<>();
        List<TableColumn> sortedColumns = new ArrayList<>();
        for (final TableColumn tc : columns) {
            colNames.add(tc.getText());
        }
        for (String colName : colNames) {
            for (TableColumn tc : colsToContMenu) {
                if (tc.getText().equals(colName)) {
                    sortedColumns.add(tc);
                    break;
                }
            }
        }
        return sortedColumns;
    }

    public static void createHeaderContextMenu(TableView table, List<TableColumn> columns) {
        if (table == null) {
            throw new NullPointerException ("Table must be not null");
        }

        if (columns != null && columns.size() > 0) {
            ContextMenu contextMenu = new ContextMenu();
            for (TableColumn tc : columns) {
                boolean alwaysVisible = tc.getStyle() != null && tc.getStyle().contains("always-visible:true");
                if (!alwaysVisible) {
                    CheckMenuItem checkBox = new CheckMenuItem(tc.getText());
                    checkBox.setOnAction(new ColumnController(tc));
                    checkBox.setSelected(tc.isVisible());
                    contextMenu.getItems().add(checkBox);
                    tc.setContextMenu(contextMenu);
                }
            }
        }
    }

    /**
     * Menu items are made only for top-level columns whose header text matches an entry in
     * columnsNeed, and the always-visible style is not checked here. The menu is still set on
     * every top-level column, including those without an item.
     */
    public static void createHeaderContextMenu(TableView table, TableAction action, TableColumn... columnsNeed) {
        if (table == null) {
            throw new NullPointerException ("Table must be not null");
        }

        ObservableList<TableColumn<Object, ?>> columnList = table.getColumns();

        if (!columnList.isEmpty()) {
            ContextMenu contextMenu = new ContextMenu();
            for (TableColumn<Object, ?> tc : columnList) {

                for (TableColumn ex : columnsNeed) {
                    if (ex.getText().equals(tc.getText())) {
                        CheckMenuItem checkBox = new CheckMenuItem(tc.getText());
                        HideController controller = new HideController(tc);
                        controller.setAction(action);
                        checkBox.setOnAction(controller);
                        checkBox.setSelected(tc.isVisible());

                        contextMenu.getItems().add(checkBox);
                        break;
                    }

                }

                tc.setContextMenu(contextMenu);
            }
        }
    }



    /**
     * The event source is cast to CheckMenuItem, so this handler works only as the action of a
     * CheckMenuItem.
     */
    private static class ColumnController implements EventHandler<ActionEvent> {
        TableColumn<Object,?> column;

        private ColumnController(TableColumn<Object, ?> column) {
            this.column = column;
        }

        @Override
        public void handle(ActionEvent actionEvent) {

            Object source = actionEvent.getSource();
            CheckMenuItem item = (CheckMenuItem) source;
            column.setVisible(item.isSelected());
        }
    }

    private static class HideController implements EventHandler<ActionEvent> {
        private TableColumn<Object,?> column;
        private TableAction action;

        private HideController(TableColumn<Object, ?> column) {
            this.column = column;
        }

        /**
         * The action is optional; with none set, toggling only changes visibility.
         */
        public void setAction(TableAction action) {
            this.action = action;
        }

        @Override
        public void handle(ActionEvent actionEvent) {

            Object source = actionEvent.getSource();
            CheckMenuItem item = (CheckMenuItem) source;
            column.setVisible(item.isSelected());
            // The callback runs after the visibility change, so it sees the new state.
            if (action != null) {
                action.event();
            }
        }
    }

    /**
     * Callback run after a column's visibility is toggled through the TableAction overload.
     */
    public interface TableAction {
        public void event();
    }
}
