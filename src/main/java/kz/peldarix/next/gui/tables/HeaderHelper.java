/*
 * Changes a table's header row through listeners on the table's height. Whenever the height
 * changes, each listener looks up the node matching "TableHeaderRow" and hides it, disables it or
 * applies a style to it. The lookup result is cast to Pane and used without a null check, so the
 * header must already exist when the height first changes. The listeners are never removed, so
 * each one runs again on every later height change.
 */
package kz.peldarix.next.gui.tables;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;

public class HeaderHelper {

    /**
     * Скрыть строку с названием столбцов.
     */
    public static void makeHeadersInvisible(final TableView currTable) {
        if (currTable == null) {
            throw new NullPointerException ("Table must be not null");
        }

        ChangeListener listener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number number, Number number2) {
                Pane headerRow = (Pane)currTable.lookup("TableHeaderRow");
                // Only acts while the row is visible, so later height changes do nothing once it
                // is hidden. Setting all three heights to zero keeps the hidden row from taking
                // layout space.
                if (headerRow.isVisible()) {
                    headerRow.setMaxHeight(0);
                    headerRow.setMinHeight(0);
                    headerRow.setPrefHeight(0);
                    headerRow.setVisible(false);
                }
            }
        };
        currTable.heightProperty().addListener(listener);
    }

    public static void makeHeadersDisabled(final TableView currTable) {
        if (currTable == null) {
            throw new NullPointerException ("Table must be not null");
        }
        ChangeListener listener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number number, Number number2) {
                Pane header = (Pane)currTable.lookup("TableHeaderRow");
                header.setDisable(true);
            }
        };
        currTable.heightProperty().addListener(listener);
    }

    public static void setHeadersStyle(final TableView currTable, final String style) {
        if (currTable == null) {
            throw new NullPointerException ("Table must be not null");
        }
        ChangeListener listener = new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observableValue, Number number, Number number2) {
                Pane headerRow = (Pane) currTable.lookup("TableHeaderRow");
                // Replaces the header row's whole inline style on every height change rather than
                // adding to it.
                headerRow.setStyle(style);
              }
        };
        currTable.heightProperty().addListener(listener);
    }
}
