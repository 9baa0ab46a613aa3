/*
 * Loads a grid layout from the given FXML resource with the shared resource bundle. The grid is
 * kept as a separate GridPane, returned by toGridPane, and is not added to this panel's children.
 * A failed load aborts construction with a RuntimeException.
 */
package kz.peldarix.next.gui.forms.orders;

import java.io.IOException;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.GridPane;

import kz.peldarix.next.gui.helpers.SceneHelper;

/** A custom control */
public class OrderSettingsPanel extends GridPane {

    private final GridPane gridPane;

    public GridPane toGridPane() {
        return gridPane;
    }

    public OrderSettingsPanel(String fxmlOrder) {
        //Load Template from FXML
        FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource(fxmlOrder), SceneHelper.RES_BUNDLE);
        try {
            gridPane = fxmlLoader.load();
        } catch (IOException exception) {
            throw new RuntimeException(exception);
        }
    }
}
