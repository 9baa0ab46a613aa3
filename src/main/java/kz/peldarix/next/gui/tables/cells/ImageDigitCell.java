/*
 * Shows a number next to one of two icons, chosen by comparing it with the value this cell
 * displayed last. The first image marks a rise or no change, and the second marks a fall.
 */
package kz.peldarix.next.gui.tables.cells;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import kz.peldarix.next.utils.FormatUtil;

public class ImageDigitCell extends TableCell<Image, Double> {

    private static final double WIDTH = 10;
    private static final double HEIGHT = 10;

    private ImageView image1;
    private ImageView image2;

    /**
     * Starts at 0.0, so the first positive value shown by a new cell gets the first image.
     */
    private double lastValue;


    public ImageDigitCell(Image img1, Image img2) {
        image1 = new ImageView(img1);
        image1.setFitWidth(WIDTH);
        image1.setFitHeight(HEIGHT);

        image2 = new ImageView(img2);
        image2.setFitWidth(WIDTH);
        image2.setFitHeight(HEIGHT);
    }

    @Override
    protected void updateItem(Double item, boolean empty) {
        super.updateItem(item, empty);
        if (empty || item == null) {
            setText("");
            setGraphic(null);
        } else {
            // A new box with 3 pixels of spacing is built on every non-empty update and replaces
            // the graphic, while the two image views are reused.
            HBox hBox = new HBox(3);
            hBox.setAlignment(Pos.BASELINE_RIGHT);

            Label text = new Label(FormatUtil.format(item));

            // With a last value of 1.5, an item of 1.7 shows the first image, 1.2 shows the
            // second, and 1.5 shows the first again.
            if (lastValue < item) {
                hBox.getChildren().add(image1);
            } else if (lastValue > item) {
                hBox.getChildren().addAll(image2);
            } else {
                hBox.getChildren().addAll(image1);
            }

            hBox.getChildren().add(text);

            setGraphic(hBox);
            // Recorded only for non-empty updates, so clearing the cell does not reset the
            // comparison base.
            lastValue = item;
        }
    }
}
