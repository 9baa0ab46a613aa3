/*
 * Keeps one side of a quote book. masterData holds every quote, and filteredData is the sorted,
 * de-duplicated slice shown to views. addQuote rebuilds the slice at once, while removeQuote only
 * marks the model dirty, so a removal appears only after the next update call.
 */
package kz.peldarix.next.gui.forms.orders;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import kz.peldarix.next.model.domain.QuoteHolder;

public class QuoteModel {
    public static final double DELTA = 0.0000001d;
    public static final int DIGITS_AFTER_POINT = 2;
    private ObservableList<QuoteHolder> masterData = FXCollections.observableArrayList();
    private ObservableList<QuoteHolder> filteredData = FXCollections.observableArrayList();
    private final int depth;
    private final Comparator<QuoteHolder> comparator;
    private boolean updated = false;

    public QuoteModel(int depth, Comparator<QuoteHolder> comparator) {
        this.depth = depth;
        this.comparator = comparator;
    }

    public void addQuote(QuoteHolder q) {
        masterData.add(q);
        updated = true;
        update();
    }


    public void clear() {
        // Leaves the dirty flag as it is, so a pending rebuild still runs on the next update.
        masterData.clear();
        filteredData.clear();
    }

    public void removeQuote(double price) {
        QuoteHolder q = get(price);
        if (q != null) {
            masterData.remove(q);
            updated = true;
        }
    }

    /**
     * Returns the first quote whose price lies within DELTA of the argument, so small
     * floating-point differences still match.
     */
    private QuoteHolder get(double price) {
        for (QuoteHolder q : masterData) {
            if (Math.abs(q.getPrice() - price) < DELTA) {
                return q;
            }
        }
        return null;
    }

    public boolean update() {
        if (updated) {
            FXCollections.sort(masterData, comparator);
            // Compares only neighbours, so equal prices must sit next to each other after sorting.
            // The first of each run, in sorted order, is kept.
            removeSamePriceQuote();

            filteredData.clear();
            if (!masterData.isEmpty()) {
                int minVal = Math.min(masterData.size(), depth);

                // The slice starts at index 1, so the first sorted quote is never shown. With 5
                // quotes and depth 3 it holds indices 1 and 2; with one quote it is empty; a depth
                // below 1 with any quote makes subList throw.
                List<QuoteHolder> quoteSegment = masterData.subList(1, minVal);
                filteredData.addAll(quoteSegment);
            }

            updated = false;
            return true;
        }
        return false;
    }

    private void removeSamePriceQuote() {
        QuoteHolder tempQt = null;
        List<QuoteHolder> deleteList = new ArrayList<>();
        for (QuoteHolder q : masterData) {
            if (tempQt != null && q.getPrice() == tempQt.getPrice()) {
                deleteList.add(q);
            } else {
                tempQt = q;
            }
        }
        for (QuoteHolder q : deleteList) {
            masterData.remove(q);
        }
    }

    public ObservableList<QuoteHolder> getData() {
        return filteredData;
    }

    public int getPriceMaxDigits() {
        int maxDigits = 0;
        for (QuoteHolder q : filteredData) {
            String strPrc = Double.toString(q.getPrice());
            int idx = strPrc.indexOf(".");
            // Width is the integer part plus a dot and two decimals, e.g. 1234.5 gives 4 + 3 = 7.
            int digits = idx >= 0 ? idx : strPrc.length();
            digits += DIGITS_AFTER_POINT + 1; // 1 for dot and 2 digits number after point
            if (digits > maxDigits) {
                maxDigits = digits;
            }
        }
        return maxDigits;
    }

    public int getQtyMaxDigits() {
        int maxDigits = 0;
        for (QuoteHolder q : filteredData) {
            // Counts the characters of the decimal form, so a negative quantity's minus sign
            // counts too; an empty slice returns 0.
            int digits = Long.toString(q.getQty()).length();
            if (digits > maxDigits) {
                maxDigits = digits;
            }
        }
        return maxDigits;
    }
}
