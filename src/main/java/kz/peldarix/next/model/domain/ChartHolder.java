/*
 * Holds one chart bar for a symbol: its date, open, close, low and high prices and volume. Each
 * value sits in a JavaFX property, so views can bind to it and see changes. The getters and
 * setters read and write those properties, while a numeric id, which is not observable, supplies
 * the Holder key. Bars sort by date through compareTo.
 */
package kz.peldarix.next.model.domain;

import java.util.Date;

import javafx.beans.property.DoubleProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleObjectProperty;

public class ChartHolder implements Comparable, Holder {
    /**
     * Plain field, not a property, so changing it fires no listeners; getKey turns it into the
     * string key.
     */
    private long id;
    private final ObjectProperty<Date> date = new SimpleObjectProperty<>();
    private final ObjectProperty<String> symbol = new SimpleObjectProperty<>();
    private final DoubleProperty openPrice = new SimpleDoubleProperty();
    private final DoubleProperty closePrice = new SimpleDoubleProperty();
    private final DoubleProperty minPrice = new SimpleDoubleProperty();
    private final DoubleProperty maxPrice = new SimpleDoubleProperty();
    private final DoubleProperty volume = new SimpleDoubleProperty();

    public void setId(long id) {
        this.id = id;
    }

    public long getId() {
        return id;
    }

    public void setDate(Date date) {
        this.date.set(date);
    }


    public String getSymbol() {
        return symbol.get();
    }

    public ObjectProperty<String> symbolProperty() {
        return symbol;
    }

    public void setSymbol(String symbol) {
        this.symbol.set(symbol);
    }

    /**
     * The setters take a boxed Double, which is unboxed when stored into the primitive property.
     */
    public void setOpenPrice(Double openPrice) {
        this.openPrice.set(openPrice);
    }

    public void setClosePrice(Double closePrice) {
        this.closePrice.set(closePrice);
    }

    public void setMinPrice(Double minPrice) {
        this.minPrice.set(minPrice);
    }

    public void setMaxPrice(Double maxPrice) {
        this.maxPrice.set(maxPrice);
    }

    public void setVolume(Double volume) {
        this.volume.set(volume);
    }


    public Date getDate() {
        return date.get();
    }

    /**
     * Returns the same property as the typed getter but with a raw type, so callers get Object
     * from it without a cast.
     */
    public ObjectProperty dateProperty() {
        return date;
    }

    public double getOpenPrice() {
        return openPrice.get();
    }

    public DoubleProperty openPriceProperty() {
        return openPrice;
    }

    public double getClosePrice() {
        return closePrice.get();
    }

    public DoubleProperty closePriceProperty() {
        return closePrice;
    }

    public double getMinPrice() {
        return minPrice.get();
    }

    public DoubleProperty minPriceProperty() {
        return minPrice;
    }

    public double getMaxPrice() {
        return maxPrice.get();
    }

    public DoubleProperty maxPriceProperty() {
        return maxPrice;
    }

    public double getVolume() {
        return volume.get();
    }

    public DoubleProperty volumeProperty() {
        return volume;
    }

    /**
     * Orders bars by date ascending, so an earlier bar sorts first. Any object that is not a
     * ChartHolder makes this return -1, so this bar counts as smaller than it.
     */
    @Override
    public int compareTo(Object o) {
        if (o instanceof ChartHolder) {
            ChartHolder ch = (ChartHolder) o;
            return this.getDate().compareTo(ch.getDate());
        }
        return -1;
    }

    /**
     * The key is the id in decimal, e.g. id 42 gives "42", so two bars with the same id share one
     * key.
     */
    @Override
    public String getKey() {
        return Long.toString(getId());
    }
}
