/*
 * Drives the market-maker order form: it fills the account, order-type, side and price-type boxes,
 * keeps the enabled controls in step with the chosen order type and price type, builds a
 * NewOrderSingle from the inputs on submit, and shows the server's answer. The controller joins
 * the client's event bus when constructed. FIX events then refresh the bid and offer labels for
 * the current instrument, and execution reports carrying the reference of the last submitted order
 * become a status line. initialize must run before setCurrentInstr, since the box labels and
 * button texts read the bundle stored there. setCurrentInstr must run before submit, which throws
 * without an instrument.
 */
package kz.peldarix.next.gui.forms;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;

import kz.peldarix.fix.ExecType;
import kz.peldarix.fix.OrdRejReason;
import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.TimeInForce;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.fix.messages.MMStat;
import kz.peldarix.fix.messages.NewOrderSingle;
import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.FixParserFactory;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.gui.custom.spinner.NextSpinner;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.MMStatHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.utils.FormatUtil;
import kz.peldarix.next.utils.StringConverterAdapter;

import org.apache.log4j.Logger;
import org.jdom2.Element;

/**
 * Контроллер формы размещения маркет-мейкерских заявок.
 *
 */
public class MarketMakerOrderController implements Initializable, XmlSerializable, EventBus.Listener {
	
	//@formatter:off
	@FXML private HBox mMOrderPane;
	@FXML private GridPane mMOrderPanel;
	@FXML private ComboBox orderTypeBox;
	@FXML private ComboBox accBox;
	@FXML private ComboBox sideBox;
	@FXML private NextSpinner spread;
	@FXML private Label bidPrice;
	@FXML private Label offerPrice;
	@FXML private ComboBox priceTypeBox;
	@FXML private NextSpinner priceSpinner;
	@FXML private NextSpinner qtySpinner;
	@FXML private CheckBox periodicalCheckBox;
	@FXML private TextField periodicalText;
	@FXML private Button submitBtn;
	@FXML private Text orderRequestStatusText;
	//@formatter:on
	
	private ResourceBundle bundle;
	private static final Logger log = Logger.getLogger(MarketMakerOrderController.class);
	private final Storage storage = InMemoryStorageImpl.getInstance();
	/**
	 * Instrument the form trades; null until setCurrentInstr, and while null market-maker
	 * statistics are ignored and submit throws.
	 */
	public InstrHolder currentInstr;
	/**
	 * Lot size of the current instrument, or 1 when it has none; the +10 and +100 buttons add that
	 * many lots, so with a lot of 5 add10 adds 50 to the quantity.
	 */
	private long lot;
	/**
	 * Reference of the last order sent from this form, 0 before any submit; only execution reports
	 * whose ref equals it change the status text.
	 */
	private long currentOrderRef;
	
	/**
	 * Registering here means events can reach onEvent before initialize or setCurrentInstr have
	 * run.
	 */
	public MarketMakerOrderController() {
		EventBus eventBus = TradeClient.getInstance().getEventBus();
		eventBus.addListener(this);
	}
	
	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		// Stored for the converters and listeners, which read their display strings from it each
		// time they run.
		this.bundle = resourceBundle;
		
		initAccBox();
		initPriceTypeBox();
		// Selecting index 0 picks LAST_DEAL_PRICE, and the price-type listener then disables the
		// price spinner.
		priceTypeBox.getSelectionModel().select(0);
	}
	
	public void setCurrentInstr(InstrHolder instr) {
		this.currentInstr = instr;
		
		// Without a lot the quantity buttons step by single units.
		if (instr.hasLot())
			lot = instr.getLot();
		else
			lot = 1l;
		
		initOrderTypeBox();
		// Index 0 is DOUBLE; when this changes the value, the order-type listener disables the
		// side box and enables spread and price type.
		orderTypeBox.getSelectionModel().select(0);
		
		// Sides come from the instrument and the list may be empty, in which case select(0) leaves
		// nothing selected.
		initSideBox(instr);
		sideBox.getSelectionModel().select(0);
		
		// Price and quantity from the previous instrument are reset to zero.
		clearOrderParam();
	}
	
	@Override
	public void onEvent(String event, Object data) {
		
		// Only "FIX_EVENT" is handled; any other event name is ignored.
		switch (event) {
			
			case "FIX_EVENT":
				if (data instanceof MMStat) {
					MMStat mmStat = (MMStat) data;
					// Parsed only to compare the symbol; the labels are refilled from storage by
					// updateBidAndOfferPrice, not from this holder.
					MMStatHolder mmStatHolder = FixParserFactory.getInstance().parse(mmStat);
					
					//		Если пришла статистика маркет-мейкера по текущему инструменту
					if (currentInstr != null && currentInstr.getSymbol().equals(mmStatHolder.getInstrSymbol())) {
						Platform.runLater(new Runnable() {
							@Override
							public void run() {
								//				Обновляем цены
								updateBidAndOfferPrice(currentInstr);
							}
						});
					}
					
				} else if (data instanceof ExecutionReport) {
					ExecutionReport report = (ExecutionReport) data;
					ResourceBundle bundle = TerminalConfig.getInstance().getBundle();
					String text = null;
					// Both branches compare the report's ref with currentOrderRef, so reports for
					// other orders leave the status text alone.
					if (report.getExecType() == ExecType.ORDER_STATUS && currentOrderRef == report.getRef()) {
						
						OrderStatus status = report.getOrderStatus();
						// The key is the status name in lower case, so a status named FOO gives
						// message.order-status.foo.
						text = bundle.getString("message.order-status." + status.name().toLowerCase());
						// Reports come on the FIX thread, so the status text is changed through runLater.
						Platform.runLater(() -> orderRequestStatusText.setStyle("-fx-fill: #114713"));
						// A status report resets price and quantity for the next order, while a
						// rejection leaves them as entered.
						clearOrderParam();
						
					} else if (report.getExecType() == ExecType.REJECTED && currentOrderRef == report.getRef()) {
						
						OrdRejReason reason = report.getOrdRejReason();
						// Rejection keys keep the reason name's case, unlike status keys.
						String key = "message.order-reject." + reason.name();
						text = bundle.containsKey(key) ? bundle.getString(key) : null;
						// Falls back to the reason's own text when the bundle has no key for it.
						if (text == null) text = report.getOrdRejReason().toString();
						Platform.runLater(() -> orderRequestStatusText.setStyle("-fx-fill: #611d0d"));
					}
					
					if (text != null) {
						// An effectively final copy is needed because text is reassigned above and
						// the lambda can capture only such a local.
						String shown = text;
						Platform.runLater(() -> orderRequestStatusText.setText(shown));
					}
					
				}
			
		}
	}
	
	/**
	 * Кнопка +10 к объему заявки
	 */
	@FXML
	private void add10(){
		// Multiplied by the lot so the step is ten lots, not ten units.
		qtySpinner.setNumber(qtySpinner.getNumber().add(BigDecimal.valueOf(lot * 10)));
	}
	
	/**
	 * кнопка +100 к объему заявки
	 */
	@FXML
	private void add100(){
		qtySpinner.setNumber(qtySpinner.getNumber().add(BigDecimal.valueOf(lot * 100)));
	}
	
	@Override
	public Element serialize() {
		return null;
	}
	
	@Override
	public void deserialize(Element el) {
	
	}
	
	public void setVisible(boolean visible) {
		mMOrderPane.setVisible(visible);
	}
	
	public ResourceBundle getBundle() {
		return bundle;
	}
	
	/**
	 * Loads every account from storage, shows each by name, sorts them and selects the first; when
	 * storage returns null the box stays empty.
	 */
	private void initAccBox() {
		List<AccountHolder> accs = storage.findAll(AccountHolder.class);
		accBox.setConverter(new StringConverterAdapter<AccountHolder>() {
			@Override
			public String toString(AccountHolder accountHolder) {
				return accountHolder.getName();
			}
		});
		
		if (accs != null) {
			accBox.getItems().setAll(accs);
			// Collections.sort needs the items to be Comparable, so the order is whatever
			// AccountHolder's compareTo defines.
			sortAccounts();
			accBox.getSelectionModel().select(0);
		}
	}
	
	private void initOrderTypeBox() {
		List<OrderType> orderTypesList = parseOrderTypes();
		orderTypeBox.getItems().setAll(orderTypesList);
		orderTypeBox.setConverter(new StringConverterAdapter<OrderType>() {
			@Override
			public String toString(OrderType type) {
				// The key is built from the lower-case name, so DOUBLE shows the text under
				// title.doubleOrder.
				return bundle.getString(String.format("title.%sOrder", type.name().toLowerCase()));
			}
		});
		
		orderTypeBox.valueProperty().addListener(new ChangeListener<OrderType>() {
			@Override
			public void changed(ObservableValue val, OrderType oldType, OrderType newType) {
				
				//				При выборе DOUBLE заявки
				OrderType type = (OrderType) orderTypeBox.getSelectionModel().getSelectedItem();
				if (type == OrderType.DOUBLE) {
					sideBox.setDisable(true);
					spread.setDisable(false);
					priceTypeBox.setDisable(false);
					
					// A double order takes the price by hand only under the manual price type.
					priceSpinner.setDisable(priceTypeBox.getSelectionModel().getSelectedItem() != OrderPriceType.MANUAL_SET_PRICE);
					
					submitBtn.setText(bundle.getString("menu.order"));
					// Clearing the id drops the green or red look a limit order set, so the button
					// takes its plain style.
					submitBtn.setId(null);
					submitBtn.getStyleClass().add("button");
				}
				//				При выборе LIMIT заявки
				else {
					sideBox.setDisable(false);
					spread.setDisable(true);
					priceTypeBox.setDisable(true);
					
					priceSpinner.setDisable(false);
					
					Side side = (Side) sideBox.getSelectionModel().getSelectedItem();
					// The key is "button." plus the lower-case side name, for example button.buy;
					// BUY gets id green and any other side red. An instrument without sides has
					// none selected, and the button keeps its text.
					if (side != null) {
						submitBtn.setText(bundle.getString("button." + side.name().toLowerCase()));
						
						if (side == Side.BUY) submitBtn.setId("green");
						else submitBtn.setId("red");
					}
				}
			}
		});
	}
	
	/**
	 * Public so the side list can be rebuilt for an instrument; each call replaces the items and
	 * installs a converter and a value listener.
	 */
	public void initSideBox(InstrHolder instr) {
		List<Side> orderSidesList = parseOrderSides(instr);
		sideBox.getItems().setAll(orderSidesList);
		sideBox.setConverter(new StringConverterAdapter<Side>() {
			@Override
			public String toString(Side side) {
				// An instrument without sides leaves the box empty, and it shows no text.
				return side == null ? "" : bundle.getString("label.side." + side.name().toLowerCase());
			}
		});
		
		sideBox.valueProperty().addListener(new ChangeListener<Side>() {
			@Override
			public void changed(ObservableValue val, Side oldSide, Side newSide) {
				
				// Side changes only relabel the button while LIMIT is selected; under DOUBLE the
				// side box is disabled and the button keeps its order text.
				if (orderTypeBox.getSelectionModel().getSelectedItem() == OrderType.LIMIT) {
					submitBtn.setText(bundle.getString("button." + newSide.name().toLowerCase()));
					
					if (newSide == Side.BUY) submitBtn.setId("green");
					else submitBtn.setId("red");
				}
			}
		});
	}
	
	private void initPriceTypeBox() {
		List<OrderPriceType> priceTypeList = parsePriceType();
		priceTypeBox.getItems().setAll(priceTypeList);
		priceTypeBox.setConverter(new StringConverterAdapter<OrderPriceType>() {
			@Override
			public String toString(OrderPriceType type) {
				// The key is title. plus the lower-case name, so MANUAL_SET_PRICE shows the text
				// under title.manual_set_price.
				return bundle.getString(String.format("title.%s", type.name().toLowerCase()));
			}
		});
		
		priceTypeBox.valueProperty().addListener(new ChangeListener<OrderPriceType>() {
			@Override
			public void changed(ObservableValue val, OrderPriceType oldType, OrderPriceType newType) {
				
				OrderPriceType type = (OrderPriceType) priceTypeBox.getSelectionModel().getSelectedItem();
				
				// Last-deal and average prices are not typed in, so the spinner is disabled for
				// both; only MANUAL_SET_PRICE enables it.
				if (type == OrderPriceType.LAST_DEAL_PRICE) {
					priceSpinner.setDisable(true);
				} else if (type == OrderPriceType.AVERAGE_PRICE) {
					priceSpinner.setDisable(true);
				} else {
					priceSpinner.setDisable(false);
				}
			}
		});
	}
	
	private void sortAccounts() {
		Collections.sort(accBox.getItems());
	}
	
	
	/**
	 * Отправка заявки на сервер
	 */
	public void submit() {
		if (currentInstr == null) throw new IllegalStateException("instr is null");
		
		// The FIX order type is LIMIT for both form types (see convertOrderType), and a double
		// order is marked by flags set below, so the log also reports LIMIT for a double order.
		OrderType type = OrderType.LIMIT;
		
		AccountHolder acc = (AccountHolder) accBox.getSelectionModel().getSelectedItem();
		Side side = (Side) sideBox.getSelectionModel().getSelectedItem();
		// Spread and price are read whatever the order type, even from disabled spinners, and
		// their current values go into the message.
		Double spr = spread.getNumber().doubleValue();
		OrderPriceType priceType = (OrderPriceType) priceTypeBox.getSelectionModel().getSelectedItem();
		Double price = priceSpinner.getNumber().doubleValue();
		// longValue drops any fraction, so a quantity of 12.7 is sent as 12.
		Long qty = qtySpinner.getNumber().longValue();
		boolean isMMOrder = true;
		boolean isDoubleOrder = false;
		
		// The reference is stored before sending so that onEvent can match the reply, which may
		// arrive on another thread.
		long currRef = QuickFixClient.nextRef();
		currentOrderRef = currRef;
		
		NewOrderSingle order = new NewOrderSingle()
				.setRef(currRef)
				.setSymbol(currentInstr.getSymbol())
				.setOrderType(convertOrderType(type))
				.setAccount(acc.getName())
				.setSide(side)
				.setSpread(spr)
				.setPrice(price)
				.setQty(qty)
				.setMarketMakerType(isMMOrder);
		
		// Every order from this form is a day order.
		order.setTimeInForce(TimeInForce.DAY);
		
		// Only double orders carry the double flag and a price type; a limit order leaves both
		// unset on the message.
		if (orderTypeBox.getSelectionModel().getSelectedItem() == OrderType.DOUBLE) {
			isDoubleOrder = true;
			order.setDoubleOrderType(isDoubleOrder);
			order.setPriceType(convertPriceType(priceType));
		}
		
		StringBuilder logBuf = new StringBuilder();
		logBuf.append("\nSending ").append(type.name()).append(" order:\n");
		logBuf.append("\tref: ").append(currRef).append("\n");
		logBuf.append("\tinstr: ").append(currentInstr.getSymbol()).append("\n");
		logBuf.append("\tacc: ").append(acc.getName()).append("\n");
		logBuf.append("\tside: ").append(side).append("\n");
		logBuf.append("\tprice: ").append(price).append("\n");
		logBuf.append("\tqty: ").append(qty).append("\n");
		logBuf.append("\tmarket maker: ").append(isMMOrder).append("\n");
		logBuf.append("\tis double order: ").append(isDoubleOrder).append("\n");
		logBuf.append("\tspread: ").append(spr).append("\n");
		
		log.info(logBuf);
		
		// The outcome is not returned here; it arrives later as an execution report handled in
		// onEvent.
		TradeClient.getInstance().sendMessage(order);
	}

//========================================================================================================
//																										 =
//																Отображение данных									 =
//																										 =
//========================================================================================================
	
	/**
	 * Обновление цен покупки и продажи данного инструмента в окне маркет - мейкерской заявки.
	 * @param instr инструмент, для которого обновляются цены
	 */
	public void updateBidAndOfferPrice(InstrHolder instr) {
		// Reads the latest statistics from storage by symbol, so the labels show whatever the
		// store holds; missing statistics or a missing side price shows a dash. It sets labels
		// directly, so callers run it on the FX thread, as onEvent does through runLater.
		MMStatHolder mmStat = storage.get(MMStatHolder.class, instr.getSymbol());
		if (mmStat != null) {
			if (mmStat.hasBuyPrice())
				bidPrice.setText(FormatUtil.format(mmStat.getBuyPrice()));
			else
				bidPrice.setText("-");
			
			if (mmStat.hasSellPrice())
				offerPrice.setText(FormatUtil.format(mmStat.getSellPrice()));
			else
				offerPrice.setText("-");
		} else {
			bidPrice.setText("-");
			offerPrice.setText("-");
		}
	}
	
	/**
	 * Очистка полей ввода данных, таких как "цена", "количество"
	 */
	private void clearOrderParam() {
		// Posted with runLater because onEvent calls this from the thread delivering FIX reports;
		// the reset happens after the caller returns.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				priceSpinner.setNumber(BigDecimal.ZERO);
				qtySpinner.setNumber(BigDecimal.ZERO);
			}
		});
	}
	
	//=====================================================================================================================
	//
	//Кастомные перечисления, не совпадающие с оригинальными
	//
	//=====================================================================================================================
	
	/**
	 * Тип заявки
	 */
	public enum OrderType {
		/**
		 * DOUBLE is listed first by parseOrderTypes and so is selected by default on each
		 * instrument change.
		 */
		DOUBLE,
		LIMIT
	}
	
	/**
	 * Тип цены заявки
	 */
	public enum OrderPriceType {
		/**
		 * Declaration order matches both the box order and the codes 1, 2 and 3 that
		 * convertPriceType sends.
		 */
		LAST_DEAL_PRICE,
		AVERAGE_PRICE,
		MANUAL_SET_PRICE
	}
	
	//=========================================================================================================================
	//
	//методы парсера
	//
	//=========================================================================================================================
	
	/**
	 * ПАРСИНГ ТИПОВ ЗАЯВОК (типы пишем руками)
	 * @return список типов заявок
	 */
	private List<OrderType> parseOrderTypes() {
		// A fixed list, DOUBLE then LIMIT, independent of the instrument.
		List<OrderType> orderTypeList = new ArrayList<>();
		
		orderTypeList.add(OrderType.DOUBLE);
		orderTypeList.add(OrderType.LIMIT);
		
		return orderTypeList;
	}
	
	/**
	 * Парсинг списка сторон заявки для инструмента из строки сторон, разделённых запятыми
	 * @param instr инструмент
	 * @return список сторон заявки для инструмента
	 */
	private List<Side> parseOrderSides(InstrHolder instr) {
		// The sides string holds comma-separated constant names, so "BUY" yields [BUY] and a null
		// string yields an empty list. Names must match Side constants exactly, since Enum.valueOf
		// throws IllegalArgumentException for anything else, including a name with a space after
		// the comma.
		String sides = instr.getOrderSides();
		List<Side> orderSidesList = new ArrayList<>();
		
		if (sides != null) {
			String[] sideNames = sides.split(",");
			
			for (String sideName : sideNames) {
				Side side = Side.valueOf(sideName);
				if (side != null) orderSidesList.add(side);
			}
		}
		
		return orderSidesList;
	}
	
	/**
	 * ПАРСИНГ ТИПОВ ЦЕНЫ ЗАЯВОК (типы цены пишем руками)
	 * @return список типов цены заявок
	 */
	private List<OrderPriceType> parsePriceType() {
		// A fixed list in declaration order, so index 0 is LAST_DEAL_PRICE.
		List<OrderPriceType> priceTypeList = new ArrayList<>();
		priceTypeList.add(OrderPriceType.LAST_DEAL_PRICE);
		priceTypeList.add(OrderPriceType.AVERAGE_PRICE);
		priceTypeList.add(OrderPriceType.MANUAL_SET_PRICE);
		
		return priceTypeList;
	}
	
	//=========================================================================================================================
	//
	//методы конвертации
	//
	//=========================================================================================================================
	
	/**
	 * Преобразование типов заявки к оригинальным типам fix
	 * @param ot тип заявки формы
	 * @return тип заявки fix
	 */
	private kz.peldarix.fix.OrderType convertOrderType(OrderType ot) {
		// Both form types map to the FIX LIMIT type; the form tells a double order apart only by
		// the flags submit sets.
		switch (ot) {
			
			case LIMIT:
				return kz.peldarix.fix.OrderType.LIMIT;
				
			case DOUBLE:
				return kz.peldarix.fix.OrderType.LIMIT;
				
			default:
				return null;
		}
	}
	
	
	/**
	 * Преобразование типов цены заявки к оригинальным типам fix
	 * @param priceType тип цены заявки формы
	 * @return тип цены заявки fix
	 */
	private int convertPriceType(OrderPriceType priceType) {
		// Each price type maps to its position in declaration order counted from 1.
		switch (priceType) {
			
			case LAST_DEAL_PRICE:
				return 1;
				
			case AVERAGE_PRICE:
				return 2;
				
			case MANUAL_SET_PRICE:
				return 3;
				
			default:
				return 0;
		}
	}
	
	
}
