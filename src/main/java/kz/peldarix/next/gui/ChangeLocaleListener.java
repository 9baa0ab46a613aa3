package kz.peldarix.next.gui;

import java.util.ResourceBundle;

/**
 * Interface of change locale event listener
 */
public interface ChangeLocaleListener {
    /**
     * Method, which invokes, when locale changes
     * @param resourceBundle ResourceBundle of changed locale
     */
    void onChangeLocale(ResourceBundle resourceBundle);
}
