/*
 * Wires a text field to filter and sort a JavaFX table. The master data feeds a FilteredList,
 * which feeds a SortedList bound to the table's comparator, and the SortedList becomes the table's
 * items.
 */
package kz.peldarix.next.utils;

import java.util.ResourceBundle;

import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.collections.transformation.SortedList;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

public class FilterHelper {
    /**
     * Matches capitals, an underscore, one digit, an underscore and optional digits, capturing the
     * letters and the trailing digits: "ABC_1_20" gives "ABC" and "20".
     */
    public static final String SWAP_SYMBOL_PATTERN = "([A-Z]*)_[0-9]_([0-9]*)?";

    public static <S> void setFilter(TableView<S> table, TextField txtField,
                                             ObservableList<S> masterData,
                                             AbstractFilter filter) {
        FilteredList<S> filteredData = new FilteredList<>(masterData, item -> true);

        txtField.textProperty().addListener((observable, oldValue, newValue) -> {

            // Each text change installs a new predicate. Null or empty text shows every row;
            // otherwise the caller's filter decides for each item.
            filteredData.setPredicate(item -> {
                if (newValue == null || newValue.isEmpty()) {
                    return true;
                }

                return filter.filter(item, newValue);
            });
        });

        SortedList<S> sortedData = new SortedList<>(filteredData);
        // The binding keeps column-header sorting working on the filtered view without reordering
        // masterData.
        sortedData.comparatorProperty().bind(table.comparatorProperty());
        table.setItems(sortedData);
    }

    public interface AbstractFilter<S> {
        public boolean filter(S item, String text);
    }


    public interface Stringify {
        String getString(ResourceBundle bundle);
    }
}
