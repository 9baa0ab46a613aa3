package kz.peldarix.next.gui.forms.quotes.comparator;

import java.util.Comparator;

import kz.peldarix.next.model.domain.QuoteHolder;

/**
 * Price orders of the quote lists. Bids sort from the highest price and asks from the lowest;
 * swap quotes (whose price is a yield) sort the other way round.
 */
public class QuoteComparators {

    /**
     * Sorts by price, highest first.
     */
    public static class BidComparator implements Comparator<QuoteHolder> {
        @Override
        public int compare(QuoteHolder q1, QuoteHolder q2) {
            return q1.getPrice() > q2.getPrice() ? -1 : (q1.getPrice() < q2.getPrice() ? 1 : 0);
        }
    }

    /**
     * Sorts by price, lowest first.
     */
    public static class AskComparator implements Comparator<QuoteHolder> {
        @Override
        public int compare(QuoteHolder q1, QuoteHolder q2) {
            return q1.getPrice() < q2.getPrice() ? -1 : (q1.getPrice() > q2.getPrice() ? 1 : 0);
        }
    }

    /**
     * Swap bids: by price, lowest first.
     */
    public static class BidSwapComparator implements Comparator<QuoteHolder> {
        @Override
        public int compare(QuoteHolder q1, QuoteHolder q2) {
            return q1.getPrice() < q2.getPrice() ? -1 : (q1.getPrice() > q2.getPrice() ? 1 : 0);
        }
    }

    /**
     * Swap asks: by price, highest first.
     */
    public static class AskSwapComparator implements Comparator<QuoteHolder> {
        @Override
        public int compare(QuoteHolder q1, QuoteHolder q2) {
            return q1.getPrice() > q2.getPrice() ? -1 : (q1.getPrice() < q2.getPrice() ? 1 : 0);
        }
    }
}
