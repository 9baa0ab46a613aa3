/*
 * Shows the order book of one instrument in a single JavaFX table, with bid and ask quantities in
 * separate columns around a price column, plus the trade status and last price. The controller
 * registers on the client's event bus when built. FIX security lists and incremental market-data
 * messages are parsed into instruments, and any equal to the open one are merged on the FX thread
 * by updateCurrentInstrQuotes, which rebuilds the sorted QuoteModel lists and flags prices
 * matching the user's stored orders. Window position, height and instrument symbol are saved to
 * and restored from a JDOM element.
 */
package kz.peldarix.next.gui.forms.quotes;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import kz.peldarix.fix.SecurityRequestResult;
import kz.peldarix.fix.messages.MDIncRefresh;
import kz.peldarix.fix.messages.SecurityList;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.FixParserFactory;
import kz.peldarix.next.gui.forms.quotes.cell.QuoteCells;
import kz.peldarix.next.gui.forms.quotes.comparator.QuoteComparators;
import kz.peldarix.next.gui.helpers.TableUtil;
import kz.peldarix.next.gui.tables.HeaderHelper;
import kz.peldarix.next.gui.tables.cells.DefaultCell;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.domain.QuoteHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.utils.FormatUtil;

import org.jdom2.Attribute;
import org.jdom2.Element;

public class MarketMakerQuotesController implements Initializable, EventBus.Listener, XmlSerializable {

	/**
	 * setInstrument picks the swap pair instead of the plain pair when the instrument reports
	 * isSwap.
	 */
	public static final Comparator<QuoteHolder> BID_COMPARATOR = new QuoteComparators.BidComparator();
	public static final Comparator<QuoteHolder> ASK_COMPARATOR = new QuoteComparators.AskComparator();
	public static final Comparator<QuoteHolder> BID_SWAP_COMPARATOR = new QuoteComparators.BidSwapComparator();
	public static final Comparator<QuoteHolder> ASK_SWAP_COMPARATOR = new QuoteComparators.AskSwapComparator();
	/**
	 * Passed as the depth of every QuoteModel.
	 */
	public static final int QUOTES_DEPTH = 5;
	@FXML
	private HBox mainPane;
	@FXML
	private Label tradeStatus;
	@FXML
	private Label lastPrice;
	@FXML
	private TableView<QuoteHolder> oldStyleQuotesTable;
	@FXML
	private TableColumn<QuoteHolder, Long> bidColumn;
	@FXML
	private TableColumn<QuoteHolder, Long> askColumn;
	@FXML
	private TableColumn<QuoteHolder, Double> priceColumn;
	private ResourceBundle bundle;
	private InstrHolder currentInstr;
	private QuoteModel bidModel;
	private QuoteModel askModel;
	private QuoteModel oldStyleModel;
	/**
	 * Shared order storage, read on each quote refresh to mark the user's own prices.
	 */
	private final Storage storage = InMemoryStorageImpl.getInstance();

	/**
	 * Registration happens at construction, so events can arrive before initialize or init;
	 * onEvent ignores them while no instrument is open.
	 */
	public MarketMakerQuotesController() {
		EventBus eventBus = TradeClient.getInstance().getEventBus();
		eventBus.addListener(this);
	}

	/**
	 * Expects initialize to have run, because setInstrument reads the resource bundle and writes
	 * the labels. A null instrument leaves the form unchanged.
	 */
	public void init(InstrHolder instr) {
		if (instr != null) {
			setInstrument(instr);
		}
	}

	@Override
	public void initialize(URL url, ResourceBundle bundle) {
		this.bundle = bundle;
		initOldStyleQuotesTable();
	}

	/**
	 * All three columns read from the same QuoteHolder row. The ask and bid columns both bind the
	 * qty property, and their cell classes decide which side's rows stay blank. An empty Text
	 * placeholder keeps an empty table from showing the default message.
	 */
	private void initOldStyleQuotesTable() {
		oldStyleQuotesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		HeaderHelper.makeHeadersDisabled(oldStyleQuotesTable);
		TableUtil.installColumn(priceColumn, "price", PriceCellOld.class);
		TableUtil.installColumn(askColumn, "qty", AskQuoteCell.class);
		TableUtil.installColumn(bidColumn, "qty", BidQuoteCell.class);
		oldStyleQuotesTable.setPlaceholder(new Text());
	}

	@Override
	public void onEvent(final String event, Object data) {
		switch (event) {
		case "FIX_EVENT":
			Collection<InstrHolder> newInstrs;
			// Both a security list and incremental market data refresh the open instrument through
			// Platform.runLater, as the table's lists may only change on the FX thread.
			if (data instanceof SecurityList) {
				SecurityList list = (SecurityList) data;
				// Other security-list results are dropped without parsing.
				if (list.getSecRequestResult() == SecurityRequestResult.VALID_REQUEST) {
					newInstrs = FixParserFactory.getInstance().parse(list);
					for (InstrHolder newInstr : newInstrs) {
						if (currentInstr != null && currentInstr.equals(newInstr)) {
							Platform.runLater(() -> updateCurrentInstrQuotes(newInstr));
						}
					}
				}
			} else if (data instanceof MDIncRefresh) {
				final MDIncRefresh md = (MDIncRefresh) data;

				newInstrs = FixParserFactory.getInstance().parse(md);
				// The loop variable is final per iteration, so each scheduled runnable keeps its
				// own parsed instrument.
				for (final InstrHolder i : newInstrs) {
					if (currentInstr != null && currentInstr.equals(i)) {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								updateCurrentInstrQuotes(i);
							}
						});
					}

				}
			}
		default:
			break;
		}
	}

	private void setInstrument(InstrHolder instr) {
		if (instr == null) {
			return;
		}
		this.currentInstr = instr;
		// The label key is label.trade. followed by the lowercased trade condition text.
		String text = bundle.getString("label.trade." + currentInstr.getTradeCondition().toString().toLowerCase());
		tradeStatus.setText(text);

		// Falls back from the last price to the last deal before today, skipping zeros: a last
		// price of 0 with a previous deal of 12.5 shows 12.5, and with both 0 or unset shows N/A.
		if (currentInstr.hasLastPrc() && currentInstr.getLastPx().doubleValue() != 0) {
			lastPrice.setText(FormatUtil.format(currentInstr.getLastPx()));
		} else if (currentInstr.hasLDBTPriceSet() && currentInstr.getLastDealBeforeTodayPrice().doubleValue() != 0) {
			lastPrice.setText(FormatUtil.format(currentInstr.getLastDealBeforeTodayPrice()));
		} else {
			lastPrice.setText("N/A");
		}

		// Fresh models replace the old ones on each instrument switch, and the table is rebound to
		// the new combined list, which holds both sides under the bid ordering.
		if (currentInstr.isSwap()) {
			bidModel = new QuoteModel(QUOTES_DEPTH, BID_SWAP_COMPARATOR);
			askModel = new QuoteModel(QUOTES_DEPTH, ASK_SWAP_COMPARATOR);
			oldStyleModel = new QuoteModel(QUOTES_DEPTH, BID_SWAP_COMPARATOR);
		} else {
			bidModel = new QuoteModel(QUOTES_DEPTH, BID_COMPARATOR);
			askModel = new QuoteModel(QUOTES_DEPTH, ASK_COMPARATOR);
			oldStyleModel = new QuoteModel(QUOTES_DEPTH, BID_COMPARATOR);
		}

		oldStyleQuotesTable.setItems(oldStyleModel.getData());
		updateCurrentInstrQuotes(instr);
	}

	/**
	 * Merges newInstr's market data into currentInstr, then rebuilds all three models from the
	 * merged quote list; clearing first makes quotes that left the book disappear. Requires
	 * setInstrument to have created the models, and must run on the FX thread because it changes
	 * the table's list.
	 */
	private void updateCurrentInstrQuotes(InstrHolder newInstr) {
		if (newInstr == null || newInstr.getQuotes() == null)
			return;
		if (currentInstr.equals(newInstr)) {
			currentInstr.updateMarketData(newInstr);

			bidModel.clearAll();
			askModel.clearAll();
			oldStyleModel.clearAll();
			// Orders are fetched once per refresh, not once per quote.
			List<OrderHolder> orderList = storage.findAll(OrderHolder.class);
			for (QuoteHolder q : currentInstr.getQuotes()) {
				if (q.getType() == QuoteHolder.Type.BUY) {
					bidModel.addQuote(q);
				} else {
					askModel.addQuote(q);
				}
				oldStyleModel.addQuote(q);

				// A quote is flagged as the user's when a stored order has the open instrument's
				// symbol and the same price; the first such order also sets the MM flag.
				if (orderList != null) {
					for (OrderHolder or : orderList) {
						if (currentInstr.getSymbol().equals(or.getInstr()) && or.getPrice().equals(q.getPrice())) {
							q.setMyOrder(true);
							q.setMMOrder(or.isMMOrder());
							break;
						}
					}
				}
			}
			bidModel.update();
			askModel.update();
			oldStyleModel.update();
		}
	}

	/**
	 * Descending by price: 101 against 100 gives -1, so 101 comes first.
	 */
	private static class BidComparator implements Comparator<QuoteHolder> {
		@Override
		public int compare(QuoteHolder q1, QuoteHolder q2) {
			if (q1.getPrice() > q2.getPrice()) {
				return -1;
			}
			if (q1.getPrice() < q2.getPrice()) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Ascending by price: 100 against 101 gives -1, so 100 comes first.
	 */
	private static class AskComparator implements Comparator<QuoteHolder> {
		@Override
		public int compare(QuoteHolder q1, QuoteHolder q2) {
			if (q1.getPrice() < q2.getPrice()) {
				return -1;
			}
			if (q1.getPrice() > q2.getPrice()) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Ascending by price, the same order as AskComparator.
	 */
	private static class BidSwapComparator implements Comparator<QuoteHolder> {
		@Override
		public int compare(QuoteHolder q1, QuoteHolder q2) {
			if (q1.getPrice() < q2.getPrice()) {
				return -1;
			}
			if (q1.getPrice() > q2.getPrice()) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Descending by price, the same order as BidComparator.
	 */
	private static class AskSwapComparator implements Comparator<QuoteHolder> {
		@Override
		public int compare(QuoteHolder q1, QuoteHolder q2) {
			if (q1.getPrice() > q2.getPrice()) {
				return -1;
			}
			if (q1.getPrice() < q2.getPrice()) {
				return 1;
			}
			return 0;
		}
	}

	/**
	 * Holds one side or both sides of the book. masterData collects quotes, and update sorts it,
	 * drops repeated prices and copies the result into filteredData, the list a table binds to.
	 * The updated flag makes update do nothing when no quote was added since the last call.
	 */
	private static class QuoteModel {
		private ObservableList<QuoteHolder> masterData = FXCollections.observableArrayList();
		private ObservableList<QuoteHolder> filteredData = FXCollections.observableArrayList();
		private final int depth;
		private final Comparator<QuoteHolder> comparator;
		private boolean updated = false;

		private QuoteModel(int depth, Comparator<QuoteHolder> comparator) {
			this.depth = depth;
			this.comparator = comparator;

		}

		/**
		 * Each add re-sorts and republishes at once, so adding n quotes sorts n times.
		 */
		public void addQuote(QuoteHolder q) {
			masterData.add(q);
			updated = true;
			update();
		}

		public boolean update() {
			if (updated) {
				FXCollections.sort(masterData, comparator);
				removeSamePriceQuote();
				// filteredData is cleared and refilled rather than replaced, so a table already
				// bound to it keeps seeing changes.
				filteredData.clear();
				if (!masterData.isEmpty()) {
					filteredData.addAll(masterData);
				}
				updated = false;
				return true;
			}
			return false;
		}

		/**
		 * Relies on masterData being sorted so equal prices sit next to each other; each quote
		 * whose price equals the one before it is collected. For prices 101, 100, 100, 99 the
		 * second 100 is collected. Removal waits until after the loop so the list is not changed
		 * while being iterated.
		 */
		private void removeSamePriceQuote() {
			QuoteHolder tempQt = null;
			List<QuoteHolder> deleteList = new ArrayList<>();
			for (QuoteHolder q : masterData) {
				if (tempQt != null && q.getPrice() == tempQt.getPrice()) {
					deleteList.add(q);
				}
				tempQt = q;
			}
			for (QuoteHolder q : deleteList) {
				masterData.removeAll(q);
			}
		}

		public ObservableList<QuoteHolder> getData() {
			return filteredData;
		}

		/**
		 * Empties both lists; the updated flag keeps its value.
		 */
		public void clearAll() {
			filteredData.clear();
			masterData.clear();
		}

	}

	public static class PriceCellOld<K> extends DefaultCell<K, Double> {

		@Override
		protected void updateItem(Double item, boolean empty) {
			super.updateItem(item, empty);
			// A reused cell drops the marks of the quote it showed before.
			getStyleClass().remove("myOrder");
			setUnderline(false);

			if (!empty) {
				// The cell value is only the price, so side and order flags are read from the
				// row's quote.
				TableRow row = getTableRow();
				QuoteHolder quote = (QuoteHolder) row.getItem();
				if (quote != null) {
					// Decimal places come from the quote's instrument symbol.
					int precision = QuoteCells.getViewPrecision(quote.getInstrSymbol());
					setText(FormatUtil.format(item, precision));

					// The id doubles as a style hook: buy rows green, sell rows red, empty rows
					// white.
					if (quote.getType() == QuoteHolder.Type.BUY) {
						setId("green");
					} else {
						setId("red");
					}
					if (quote.isMyOrder()) {
						getStyleClass().add("myOrder");
					}
					if (quote.isMMOrder()) {
						setUnderline(true);
					}
				}
			} else {
				setText("");
				setId("white");
			}
		}
	}

	/**
	 * Shows the quantity only on sell rows; buy rows get a blank white cell, so each row's
	 * quantity appears in a single column of the shared table.
	 */
	public static class AskQuoteCell<K> extends DefaultCell<K, Long> {

		@Override
		protected void updateItem(Long item, boolean empty) {
			getStyleClass().remove("myOrder");
			if (empty) {
				setText("");
			} else {
				TableRow row = getTableRow();
				QuoteHolder qh = (QuoteHolder) row.getItem();
				if (qh != null) {
					if (qh.getType() == QuoteHolder.Type.BUY) {
						setId("white");
						setText("");
					} else {
						setText(FormatUtil.format(item));
						setId("red");
					}
					if (qh.isMyOrder()) {
						getStyleClass().add("myOrder");
					}
				}
			}
		}
	}

	/**
	 * Mirror of AskQuoteCell: shows the quantity only on buy rows and blanks sell rows.
	 */
	public static class BidQuoteCell<K> extends DefaultCell<K, Long> {

		@Override
		protected void updateItem(Long item, boolean empty) {
			getStyleClass().remove("myOrder");
			if (empty) {
				setText("");
			} else {
				TableRow row = getTableRow();
				QuoteHolder qh = (QuoteHolder) row.getItem();
				if (qh != null) {
					if (qh.getType() == QuoteHolder.Type.SELL) {
						setId("white");
						setText("");
					} else {
						setText(FormatUtil.format(item));
						setId("green");
					}
					if (qh.isMyOrder()) {
						getStyleClass().add("myOrder");
					}
				}
			}
		}
	}

	/**
	 * Element and attribute names shared by serialize and deserialize.
	 */
	private static final String XML_NAME = "quote_controller";

	private static final String XML_X = "x";

	private static final String XML_Y = "y";

	private static final String XML_HEIGHT = "height";

	private static final String XML_INSTR = "instrument";

	private static final String XML_SYMBOL = "symbol";

	@Override
	public Element serialize() {
		// When the scene has no window yet, nothing is saved and null is returned.
		Stage stage = (Stage) mainPane.getScene().getWindow();
		if (stage != null) {
			String height = Double.toString(stage.getHeight());
			String x = Double.toString(stage.getX());
			String y = Double.toString(stage.getY());
			Element el = new Element(XML_NAME);
			el.setAttribute(XML_X, x);
			el.setAttribute(XML_Y, y);
			el.setAttribute(XML_HEIGHT, height);
			if (currentInstr != null) {
				Element instr = new Element(XML_INSTR);
				// Only the symbol is saved; deserialize rebuilds a bare instrument from it.
				instr.setAttribute(XML_SYMBOL, currentInstr.getSymbol());
				el.addContent(instr);
			}
			return el;
		}
		return null;

	}

	@Override
	public void deserialize(Element win) {
		if (win == null) {
			return;
		}
		// Takes the parent element and looks up the quote_controller child that serialize
		// produced.
		Element el = win.getChild(XML_NAME);
		if (el != null) {
			Attribute xAtt = el.getAttribute(XML_X);
			Attribute yAtt = el.getAttribute(XML_Y);
			Attribute heightAtt = el.getAttribute(XML_HEIGHT);

			// Missing attributes default to position 0, 0 and height 250.
			final String x = xAtt != null ? xAtt.getValue() : "0";
			final String y = yAtt != null ? yAtt.getValue() : "0";
			final String height = heightAtt != null ? heightAtt.getValue() : "250";

			Element instrumentEl = el.getChild(XML_INSTR);
			// The instrument is restored before the window geometry, which is deferred below.
			if (instrumentEl != null) {
				makeAndInitInstr(instrumentEl);
			}

			// Window geometry is applied through Platform.runLater so the stage is changed on the
			// FX thread.
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					Stage stage = (Stage) mainPane.getScene().getWindow();
					if (stage != null) {
						stage.setHeight(Double.parseDouble(height));
						double xDbl = Double.parseDouble(x);
						double yDbl = Double.parseDouble(y);
						// If either coordinate is negative both are reset to 0, so x -20 with y
						// 300 places the window at 0, 0.
						if (xDbl < 0 || yDbl < 0) {
							xDbl = 0;
							yDbl = 0;
						}
						stage.setX(xDbl);
						stage.setY(yDbl);
					}

				}
			});
		}

	}

	/**
	 * Builds an instrument holding only the saved symbol and opens it through init; later FIX
	 * events refresh it once a parsed instrument equals it. Nothing happens when the symbol
	 * attribute is absent.
	 */
	private void makeAndInitInstr(Element instrumentEl) {
		Attribute symbolAttr = instrumentEl.getAttribute(XML_SYMBOL);
		if (symbolAttr != null) {
			String symbol = "";
			symbol = symbolAttr.getValue();
			InstrHolder instr = new InstrHolder();
			instr.setSymbol(symbol);
			currentInstr = instr;
			init(currentInstr);
		}
	}
}
