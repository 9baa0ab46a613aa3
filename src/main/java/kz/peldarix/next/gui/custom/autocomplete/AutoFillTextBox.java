package kz.peldarix.next.gui.custom.autocomplete;

import javafx.collections.ObservableList;

/**
 * Instrument box with suggestions: the same control as AutoSubAccFillTextBox, but it takes any
 * symbol (letters, digits and signs such as "_" or "/", no spaces) and keeps its items in the
 * order they were added. Its skin is AutoSubAccFillTextBoxSkin, set by the "autofill-text" style
 * class in next.css.
 */
public class AutoFillTextBox<T> extends AutoSubAccFillTextBox<T> {

    public AutoFillTextBox() {
        super();
        getStyleClass().setAll("autofill-text");
    }

    @SuppressWarnings("unused")
    public AutoFillTextBox(ObservableList<T> items) {
        super(items);
        getStyleClass().setAll("autofill-text");
    }

    @Override
    protected String getTextPattern() {
        return "^\\S+";
    }
}
