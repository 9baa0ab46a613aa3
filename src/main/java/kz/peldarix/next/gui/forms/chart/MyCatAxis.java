/*
 * Keeps the dates as categories in the order invalidateRange first meets them and gives each an
 * equal slot of the axis. setRange divides the current axis length by the category count into a
 * step, and every position conversion works from that step, so positions are only right after a
 * range has been set. Categories are added but never removed here.
 */
package kz.peldarix.next.gui.forms.chart;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.chart.Axis;

/**
 * The dates axis of the charts: one category per day, in the order the data brings them, each
 * taking an equal share of the axis length with no gap before the first and after the last one.
 */
public class MyCatAxis extends Axis<String> {

    /**
     * Duplicates are skipped, so each category keeps the index it got first.
     */
    private final List<String> categories = new ArrayList<>();
    private double step;

    @Override
    public void invalidateRange(List<String> data) {
        for (String category : data) {
            if (!categories.contains(category)) categories.add(category);
        }
        super.invalidateRange(data);
    }

    @Override
    protected Object autoRange(double length) {
        return length;
    }

    @Override
    protected void setRange(Object range, boolean animate) {
        double length = (Double) range;
        // With no categories the whole length becomes one step.
        step = categories.isEmpty() ? length : length / categories.size();
    }

    @Override
    protected Object getRange() {
        return getSide().isVertical() ? getHeight() : getWidth();
    }

    @Override
    public double getZeroPosition() {
        return 0;
    }

    @Override
    public double getDisplayPosition(String value) {
        // The slot centre: a 600 px axis with 3 categories gives step 200, so the second category
        // sits at 1 * 200 + 100 = 300.
        return categories.indexOf(value) * step + step / 2;
    }

    @Override
    public String getValueForDisplay(double displayPosition) {
        // The inverse of getDisplayPosition: 250 px with step 200 gives floor(1.25) = 1, the
        // second category.
        return toRealValue(Math.floor(displayPosition / step));
    }

    @Override
    public boolean isValueOnAxis(String value) {
        return categories.contains(value);
    }

    @Override
    public double toNumericValue(String value) {
        return categories.indexOf(value);
    }

    @Override
    public String toRealValue(double value) {
        int index = (int) value;
        // Indexes outside the list give null.
        return index >= 0 && index < categories.size() ? categories.get(index) : null;
    }

    @Override
    protected List<String> calculateTickValues(double length, Object range) {
        return new ArrayList<>(categories);
    }

    @Override
    protected String getTickMarkLabel(String value) {
        return value;
    }
}
