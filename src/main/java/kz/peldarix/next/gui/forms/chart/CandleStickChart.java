/*
 * Draws one candle per chart item as a Group of a high-low line and an open-close rectangle. Items
 * arrive through the XYChart add and remove callbacks, which create each node, store it on its
 * item and add it to the plot children. layoutPlotChildren later places every node from the axis
 * positions of the item's CandleStickExtraValues. The Group also carries a text summary as user
 * data, which the hover label shows.
 */
package kz.peldarix.next.gui.forms.chart;

import java.util.Iterator;

import javafx.collections.FXCollections;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.Axis;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.control.Label;
import javafx.scene.paint.Color;
import javafx.scene.shape.Line;
import javafx.scene.shape.Rectangle;

import kz.peldarix.next.utils.FormatUtil;

/**
 * Candles of day prices: a line from low to high and a body from open to close, green when the
 * day closed above its open, red otherwise. Each item's extra value is a CandleStickExtraValues.
 */
public class CandleStickChart extends XYChart<String, Number> {

    /**
     * The body takes this share of each item's slot, e.g. a 700 px wide chart with 10 items gives
     * 700 / 10 * 0.7 = 49 px.
     */
    private static final double BODY_PART = 0.7;

    public CandleStickChart(Axis<String> xAxis, NumberAxis yAxis) {
        super(xAxis, yAxis);
        setAnimated(false);
        setLegendVisible(false);
        // Starts with an empty data list, so series can be added to getData() right away.
        setData(FXCollections.observableArrayList());
    }

    /**
     * A label that shows the date and values of the candle under the mouse cursor.
     */
    public Label createCursorGraphCoordsMonitorLabel() {
        Label label = new Label();
        // Candles added after the label exists get their hover handler here; the loop below covers
        // candles already plotted.
        getPlotChildren().addListener((javafx.collections.ListChangeListener<Node>) c -> {
            while (c.next()) {
                for (Node candle : c.getAddedSubList()) {
                    candle.setOnMouseEntered(e -> label.setText(candle.getUserData().toString()));
                }
            }
        });
        for (Node candle : getPlotChildren()) {
            candle.setOnMouseEntered(e -> label.setText(candle.getUserData().toString()));
        }
        return label;
    }

    @Override
    protected void dataItemAdded(Series<String, Number> series, int itemIndex, Data<String, Number> item) {
        Node candle = createCandle(item);
        // Storing the node on the item lets layoutPlotChildren and the remove callbacks find it
        // again.
        item.setNode(candle);
        getPlotChildren().add(candle);
    }

    @Override
    protected void dataItemRemoved(Data<String, Number> item, Series<String, Number> series) {
        getPlotChildren().remove(item.getNode());
        // Lets XYChart drop the item from its displayed data once the node is gone.
        removeDataItemFromDisplay(series, item);
    }

    @Override
    protected void dataItemChanged(Data<String, Number> item) {
    }

    @Override
    protected void seriesAdded(Series<String, Number> series, int seriesIndex) {
        for (Data<String, Number> item : series.getData()) {
            // The index is passed as 0 for every item; dataItemAdded does not read it.
            dataItemAdded(series, 0, item);
        }
    }

    @Override
    protected void seriesRemoved(Series<String, Number> series) {
        for (Data<String, Number> item : series.getData()) {
            getPlotChildren().remove(item.getNode());
        }
        removeSeriesFromDisplay(series);
    }

    private Node createCandle(Data<String, Number> item) {
        // layoutPlotChildren reads the children by position, so the line must stay at index 0 and
        // the rectangle at index 1.
        Group candle = new Group(new Line(), new Rectangle());
        CandleStickExtraValues v = (CandleStickExtraValues) item.getExtraValue();
        candle.setUserData(item.getXValue() + "  O " + FormatUtil.format(v.getOpen()) + "  H " + FormatUtil.format(v.getHigh())
                + "  L " + FormatUtil.format(v.getLow()) + "  C " + FormatUtil.format(v.getClose())
                + "  V " + FormatUtil.format(v.getVolume()));
        return candle;
    }

    @Override
    protected void layoutPlotChildren() {
        Axis<String> xAxis = getXAxis();
        Axis<Number> yAxis = getYAxis();
        for (Series<String, Number> series : getData()) {
            // At least 1, so an empty series does not divide by zero; the slot width is based on
            // the whole chart width.
            int count = Math.max(1, series.getData().size());
            double width = getWidth() / count * BODY_PART;
            for (Iterator<Data<String, Number>> it = getDisplayedDataIterator(series); it.hasNext(); ) {
                Data<String, Number> item = it.next();
                CandleStickExtraValues v = (CandleStickExtraValues) item.getExtraValue();
                Group candle = (Group) item.getNode();
                // Items without extra values or without a node are skipped rather than drawn.
                if (v == null || candle == null) continue;
                double x = xAxis.getDisplayPosition(item.getXValue());
                double open = yAxis.getDisplayPosition(v.getOpen());
                double close = yAxis.getDisplayPosition(v.getClose());
                Line shadow = (Line) candle.getChildren().get(0);
                shadow.setStartX(x);
                shadow.setEndX(x);
                shadow.setStartY(yAxis.getDisplayPosition(v.getHigh()));
                shadow.setEndY(yAxis.getDisplayPosition(v.getLow()));
                Rectangle body = (Rectangle) candle.getChildren().get(1);
                body.setX(x - width / 2);
                body.setWidth(width);
                // Display positions grow downward, so the smaller of open and close is the top
                // edge of the body.
                body.setY(Math.min(open, close));
                // At least 1 px high, so a day with open equal to close still shows a thin body.
                body.setHeight(Math.max(1, Math.abs(open - close)));
                // An unchanged day (close equal to open) counts as green.
                Color color = v.getClose() >= v.getOpen() ? Color.SEAGREEN : Color.CRIMSON;
                body.setFill(color);
                shadow.setStroke(color);
            }
        }
    }
}
