package kz.peldarix.next.gui.forms.chart;

/**
 * Open, close, high, low and volume of one candle: the extra value of a chart item whose Y value
 * is the open price.
 */
public class CandleStickExtraValues {
    private final double open;
    private final double close;
    private final double high;
    private final double low;
    private final double volume;

    public CandleStickExtraValues(double open, double close, double high, double low, double volume) {
        this.open = open;
        this.close = close;
        this.high = high;
        this.low = low;
        this.volume = volume;
    }

    public double getOpen() {
        return open;
    }

    public double getClose() {
        return close;
    }

    public double getHigh() {
        return high;
    }

    public double getLow() {
        return low;
    }

    public double getVolume() {
        return volume;
    }
}
