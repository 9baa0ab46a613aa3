/*
 * Builds the JavaFX price and volume charts for a list of ChartHolder records. The constructor
 * sorts the list in place and keeps its last entries as a shorter range. It then scans both lists
 * once for the price bounds that later fix the y axes. createFullChart and createVolumeChart
 * choose a chart by RangeType: YEAR plots every record as lines, and MONTH plots the shorter range
 * as candlesticks and volume bars. Each factory method returns a new chart, pinned to the given
 * size by makeInsets.
 */
package kz.peldarix.next.gui.forms;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.geometry.Side;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.Axis;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.CategoryAxis;
import javafx.scene.chart.Chart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;

import kz.peldarix.next.gui.forms.chart.CandleStickChart;
import kz.peldarix.next.gui.forms.chart.CandleStickExtraValues;
import kz.peldarix.next.gui.forms.chart.MyCatAxis;
import kz.peldarix.next.gui.forms.chart.OHLCDataItem;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.ChartHolder;

public class ChartController implements EventBus.Listener {

    public static final int CHART_STDRT_WITH = 1_000;
    public static final int CHART_STDRT_HEIGHT = 500;
    public static final boolean AXIS_X_VISIBLE = false;

    public static final int MONTH = 30;
    public static final double DELTA_X = 1.0;
    /**
     * RANGE_SIZE is 60 records, so the candle and bar charts show at most the latest 60 entries.
     */
    public static final int RANGE_SIZE = MONTH * 2;

    /**
     * All records, sorted in the constructor; it is the same list object the caller passed in, not
     * a copy.
     */
    private final List<ChartHolder> data;
    /**
     * The tail of data taken by getMonthRange; it is data itself when that list holds fewer than
     * MONTH records.
     */
    private final List<ChartHolder> monthData;
    /**
     * Price bounds over all records and over monthData; they set the y-axis ranges of the line
     * price chart and the candle chart.
     */
    private final double minPrice;
    private final double maxPrice;
    private final double minMonthPrice;
    private final double maxMonthPrice;
    private final double maxVolume;
    private final double minVolume;

    public ChartController(List<ChartHolder> data) {
        this.data = data;
        // Sorting comes first so that getMonthRange takes the last records in ChartHolder's
        // natural order; it also reorders the caller's list.
        Collections.sort(this.data);
        monthData = getMonthRange(data);

        // Price minimums start at Double.MAX_VALUE and maximums at 0, so with an empty list these
        // starting values are what the fields keep.
        double minPrice = Double.MAX_VALUE;
        double maxPrice = 0;
        double minVol = 0;
        double maxVol = Double.MAX_VALUE;
        double minMonthPrice = Double.MAX_VALUE;
        double maxMonthPrice = 0;

        // Only monthData is scanned here, so the candle chart's axis fits just the records it
        // draws.
        for (ChartHolder ch : monthData) {
            if (minMonthPrice > ch.getMinPrice())
                minMonthPrice = ch.getMinPrice();

            if (maxMonthPrice < ch.getMaxPrice())
                maxMonthPrice = ch.getMaxPrice();
        }

        for (ChartHolder item : data) {
            if (minPrice > item.getMinPrice())
                minPrice = item.getMinPrice();

            if (maxPrice < item.getMaxPrice())
                maxPrice = item.getMaxPrice();

            if (minVol < item.getVolume())
                minVol = item.getVolume();

            if (maxVol > item.getMaxPrice())
                maxVol = item.getMaxPrice();

        }
        System.out.println("minPrice = " + minPrice);
        System.out.println("maxPrice = " + maxPrice);
        this.minVolume = minVol;
        this.maxVolume = maxVol;
        this.minMonthPrice = minMonthPrice;
        this.maxMonthPrice = maxMonthPrice;
        this.minPrice = minPrice;
        this.maxPrice = maxPrice;
    }

    @Override
    public void onEvent(String eventName, Object data) {

    }

    // Returns the last RANGE_SIZE entries, or the whole list if it is shorter than MONTH.
    private List<ChartHolder> getMonthRange(List<ChartHolder> charts) {
        if (charts == null)
            return null;

        // Below MONTH the same list object is returned rather than a copy.
        if (charts.size() < MONTH)
            return charts;

        List<ChartHolder> monthCharts = new ArrayList<>();
        int chartSize = charts.size();

        // For sizes from MONTH up to RANGE_SIZE the start index clamps to 0 and the whole list is
        // copied; for 100 records it copies indices 40 to 99.
        for (int i = Math.max(0, chartSize - RANGE_SIZE); i < chartSize; i++) {
            monthCharts.add(charts.get(i));
        }
        return monthCharts;
    }

    public enum RangeType {
        YEAR,
        MONTH
    }
    /**
     * YEAR gives a line of every record's maximum price and MONTH gives candlesticks of monthData;
     * a null type throws NullPointerException at the switch.
     */
    public Chart createFullChart(int width, int height, RangeType type) {
        switch (type) {
            case YEAR:
                return createLinePriceChart(width, height);
            case MONTH:
                return createCandleChart(width, height);
            default:
                return null;
        }
    }

    /**
     * Uses the same RangeType split as createFullChart: YEAR gives an area chart of every record's
     * volume, and MONTH gives a bar chart of monthData volumes.
     */
    public Chart createVolumeChart(int width, int height, RangeType type) {

        switch (type) {
            case YEAR:
                return  createLineAreaChart(width, height);
            case MONTH:
                return createGistChart(width, height);
            default:
                return null;
        }
    }

    public CandleStickChart createCandleChart(int width, int height) {

        MyCatAxis xAxis = new MyCatAxis();

        // Pads the month price range by DELTA_X on each side and rounds to whole numbers; prices
        // from 102.4 to 110.6 give an axis from 101 to 112 in steps of 1.
        double min = Math.round(minMonthPrice - DELTA_X);
        double max = Math.round(maxMonthPrice + DELTA_X);

        // The three-argument NumberAxis turns auto-ranging off, so these bounds stay fixed.
        NumberAxis yAxis = new NumberAxis(min, max, DELTA_X);

        yAxis.setSide(Side.RIGHT);
        xAxis.setTickLabelsVisible(false);

        final CandleStickChart bc =
                new CandleStickChart(xAxis, yAxis);

        XYChart.Series<String, Number> series = new XYChart.Series<>();

        ObservableList<XYChart.Data<String, Number>> seriesData = series
                .getData();

        for (ChartHolder item : monthData) {
            // The formatted date is the point's category on the x axis.
            String key = OHLCDataItem.FORMAT.format(item.getDate());

            CandleStickExtraValues ohlc = new CandleStickExtraValues(
                    item.getOpenPrice(),
                    item.getClosePrice(),
                    item.getMaxPrice(),
                    item.getMinPrice(),
                    item.getVolume());

            // The open price is the plotted y value, and open, close, high, low and volume go
            // along as the point's extra value.
            seriesData.add(new XYChart.Data<>(key, item.getOpenPrice(), ohlc));
        }

        // Handles both a chart whose data list is still null and one that already has a list.
        if (bc.getData() == null) {
            bc.setData(FXCollections.observableArrayList(series));
        } else {
            bc.getData().add(series);
        }
        makeInsets(bc, width, height);
        return bc;
    }

    /**
     * Setting min and max to the same values pins the chart to exactly width by height, so a
     * parent layout cannot resize it.
     */
    private void makeInsets(Chart ch, int width, int height) {
        ch.setMinWidth(width);
        ch.setMinHeight(height);
        ch.setMaxWidth(width);
        ch.setMaxHeight(height);
    }

    public AreaChart createLineAreaChart(int width, int height) {
        NumberAxis yAxis = new NumberAxis();
        final AreaChart lineChart = new AreaChart(new MyCatAxis(), yAxis);

        yAxis.setSide(Side.RIGHT);

        XYChart.Series series = new XYChart.Series();
        for (ChartHolder ch : data) {
            String key = OHLCDataItem.FORMAT.format(ch.getDate());
            // Each record adds its volume as the y value.
            series.getData().add(new XYChart.Data<>(key, ch.getVolume()));
        }
        lineChart.getData().add(series);

        makeInsets(lineChart, width, height);
        // The id lets the stylesheet target this chart; all four non-candle charts share it.
        lineChart.setId("volume-color");
        return lineChart;
    }

    public LineChart createLinePriceChart(int width, int height) {

        // The margin is 1% of minPrice at both ends because DELTA_X is 1.0; prices from 200 to 250
        // give a margin of 2 and an axis from 198 to 252.
        double min = Math.round(minPrice - DELTA_X * minPrice / 100);
        double max = Math.round(maxPrice + DELTA_X * minPrice / 100);

        NumberAxis yAxis = new NumberAxis(min, max, DELTA_X);

        MyCatAxis myCatAxis = new MyCatAxis();
        myCatAxis.setTickLabelsVisible(false);
        myCatAxis.setTickMarkVisible(false);

        LineChart lineChart = new LineChart(myCatAxis, yAxis);
        lineChart.setLegendVisible(false);


        yAxis.setSide(Side.RIGHT);

        XYChart.Series series = new XYChart.Series();
        for (ChartHolder ch : data) {
            String key = OHLCDataItem.FORMAT.format(ch.getDate());
            // Each record adds its maximum price, not its close.
            series.getData().add(new XYChart.Data<>(key, ch.getMaxPrice()));
        }
        lineChart.getData().add(series);

        makeInsets(lineChart, width, height);
        lineChart.setId("volume-color");
        return lineChart;
    }


    /**
     * Plots every record's volume as a plain line, with auto-ranging axes and the y axis on its
     * default side.
     */
    public LineChart createLineVolChart(int width, int height) {
        LineChart lineChart = new LineChart(new MyCatAxis(), new NumberAxis());
        XYChart.Series series = new XYChart.Series();
        for (ChartHolder ch : data) {
            String key = OHLCDataItem.FORMAT.format(ch.getDate());
            series.getData().add(new XYChart.Data<>(key, ch.getVolume()));
        }
        lineChart.getData().add(series);

        makeInsets(lineChart, width, height);
        lineChart.setId("volume-color");
        return lineChart;
    }

    public BarChart createGistChart(int width, int height) {
        NumberAxis yAxis = new NumberAxis();
        // Uses the stock CategoryAxis rather than MyCatAxis, and draws only monthData.
        final BarChart barChart = new BarChart(new CategoryAxis(), yAxis);
        yAxis.setSide(Side.RIGHT);

        XYChart.Series series = new XYChart.Series();
        for (ChartHolder ch : monthData) {
            String key = OHLCDataItem.FORMAT.format(ch.getDate());
            series.getData().add(new XYChart.Data<>(key, ch.getVolume()));
        }
        barChart.getData().add(series);
        // Both gaps are in pixels: 1 between bars within a category and 5 between categories.
        barChart.setBarGap(1.0);
        barChart.setCategoryGap(5.0);
        makeInsets(barChart, width, height);
        barChart.setId("volume-color");

        return barChart;
    }
}
