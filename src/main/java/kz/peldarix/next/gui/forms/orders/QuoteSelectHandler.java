/*
 * Fills the order form from a click on a quote table. The handler is built with a side, and that
 * side picks the table it reads: BUY reads the bid table and SELL reads the ask table. From the
 * selected row it switches the form's side box to the opposite side, sets the price to the row's
 * price and sets the quantity to a cumulative volume. The controller supplies the tables, the
 * best-level volumes and the price and quantity setters.
 */
package kz.peldarix.next.gui.forms.orders;

import java.math.BigDecimal;

import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.scene.input.MouseEvent;

import kz.peldarix.fix.Side;
import kz.peldarix.next.model.domain.QuoteHolder;

public class QuoteSelectHandler implements EventHandler<MouseEvent> {
		/**
		 * Picks which table is read; the opposite side is what gets selected in the form.
		 */
		private Side side;
		AbstractOrderFormController controller;
		QuoteSelectHandler(AbstractOrderFormController controller, Side side){
			this.side = side;
			this.controller = controller;
		}
		@Override
		public void handle(MouseEvent mouseEvent) {
			switch (side){
				case BUY: {
					QuoteHolder selectedQuote = controller.getBidQuotesTable().getSelectionModel().getSelectedItem();
					if (selectedQuote != null) {
						double selectedPrice = selectedQuote.getPrice();
						// Starts from the controller's best-level buy volume plus the clicked
						// row's quantity, so the clicked row is counted once before the loop runs.
						long totalQty = controller.getBestBuyVolume() + selectedQuote.getQty();

						controller.getSideBox().getSelectionModel().select(Side.SELL);
						ObservableList<QuoteHolder> quotesBidList = controller.getBidQuotesTable().getItems();
						// Adds the quantity of every row listed above the first row whose price
						// equals the selected one. For example, with rows of quantity 3, 5 and 2
						// and the third clicked, the total is the best volume plus 2, then plus 3
						// and 5. If no row matches exactly, every row is added.
						for (QuoteHolder q : quotesBidList) {
							if ( q.getPrice() == selectedPrice){break;}
							totalQty += q.getQty();
						}

						controller.setPrice(BigDecimal.valueOf(selectedPrice));
						controller.setQty(new BigDecimal(totalQty));
					}
					break;
				}
				case SELL: {
					QuoteHolder selectedQuote = controller.getAskQuotesTable().getSelectionModel().getSelectedItem();

					if (selectedQuote != null) {
						double selectedPrice = selectedQuote.getPrice();
						// Same accumulation as the bid branch, using the best sell volume and the
						// ask table's row order.
						long totalQty = controller.getBestSellVolume() + selectedQuote.getQty();

						controller.getSideBox().getSelectionModel().select(Side.BUY);
						ObservableList<QuoteHolder> quotesAskList = controller.getAskQuotesTable().getItems();
						for (QuoteHolder q : quotesAskList) {
							if ( q.getPrice() == selectedPrice){break;}
							totalQty += q.getQty();
						}

						controller.setPrice(BigDecimal.valueOf(selectedPrice));
						controller.setQty(new BigDecimal(totalQty));
					}
					break;
				}
			}
		}
}
