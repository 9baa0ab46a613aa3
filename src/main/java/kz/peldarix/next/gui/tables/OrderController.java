/*
 * Shows the user's orders in a JavaFX table, filled from the in-memory storage and kept current
 * from FIX execution reports that arrive on the event bus. The constructor registers with the bus
 * before FXML injection, and initialize then builds the columns, the filter and the context menu.
 * Bus events pass through a single-thread executor, and row changes are then applied on the FX
 * thread. masterData is the shared backing list: the text field filters it, and the selected
 * period (sortTypes) bounds it. Rows get a running number from ordNumber, which restarts when the
 * period changes.
 */
package kz.peldarix.next.gui.tables;

import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.RadioMenuItem;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import kz.peldarix.fix.ExecType;
import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.UserStatus;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.fix.messages.OrderCancelRequest;
import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.gui.ChangeLocaleListener;
import kz.peldarix.next.gui.forms.MainController;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.helpers.TableUtil;
import kz.peldarix.next.gui.tables.cells.DateCell;
import kz.peldarix.next.gui.tables.cells.ExpireDateCell;
import kz.peldarix.next.gui.tables.cells.IntegerCell;
import kz.peldarix.next.gui.tables.cells.LongCell;
import kz.peldarix.next.gui.tables.cells.PriceCell;
import kz.peldarix.next.gui.tables.cells.SideCell;
import kz.peldarix.next.gui.tables.cells.TextCell;
import kz.peldarix.next.gui.tables.cells.TimeInForceCell;
import kz.peldarix.next.gui.tables.cells.VolumeCell;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.gui.xml.XmlTableSerializer;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.FixUpdate;
import kz.peldarix.next.model.domain.FixUpdateImpl;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.domain.UserStatusHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.utils.FilterHelper;
import kz.peldarix.next.utils.excel.ExcelExportHelper;

import org.apache.log4j.Logger;
import org.jdom2.Element;

public class OrderController implements Initializable, EventBus.Listener, XmlSerializable, ChangeLocaleListener {
	/**
	 * Used only by sortOrdersByTime.
	 */
	private static final OrderCreateTimeComparator ORDER_COMPARATOR = new OrderCreateTimeComparator();
	private static final String XML_NAME = "order_controller";
	private static Calendar cal = Calendar.getInstance();
	Logger log = Logger.getLogger(OrderController.class);
	ResourceBundle bundle;
	@FXML
	public TableColumn<OrderHolder, String> userName;
	@FXML
	private AnchorPane mainPane;
	@FXML
	private TableColumn<OrderHolder, Date> whenRemoved;
	@FXML
	private TableColumn<OrderHolder, String> whoRemoved;
	@FXML
	private TableColumn<OrderHolder, String> timeInForce;
	@FXML
	private TableView<OrderHolder> table;
	@FXML
	private TableColumn<OrderHolder, Integer> number;
	@FXML
	private TableColumn<OrderHolder, String> instr;
	@FXML
	private TableColumn<OrderHolder, String> acc;
	@FXML
	private TableColumn<OrderHolder, Double> price;
	@FXML
	private TableColumn<OrderHolder, Long> qty;
	@FXML
	private TableColumn<OrderHolder, Long> restQty;
	@FXML
	private TableColumn<OrderHolder, Double> cashQty;
	@FXML
	private TableColumn<OrderHolder, Side> side;
	@FXML
	private TableColumn<OrderHolder, Date> creationTime;
	@FXML
	private TableColumn<OrderHolder, OrderStatus> comment; //under this variable hidden subaccount column
	@FXML
	private TableColumn<OrderHolder, Date> expireDate;
	@FXML
	private TableColumn<OrderHolder, OrderStatus> status;
	@FXML
	private TableColumn<OrderHolder, String> serial;
	@FXML
	private TableColumn<OrderHolder, Integer> sessionId;
	@FXML
	protected HBox filterPane;
	@FXML
	protected BorderPane tablePane;
	@FXML
	protected TextField txtField;
	/**
	 * Backing list handed to FilterHelper; within this class it changes from Platform.runLater
	 * tasks and from updateTable.
	 */
	protected ObservableList<OrderHolder> masterData = FXCollections.observableArrayList();
	private Menu menuSort;
	/**
	 * Period that addOrder applies to every row; the default ALL_PERIOD matches the allPeriod
	 * radio item that makeContextMenu selects.
	 */
	private MainController.OrdersDealsSortTypes sortTypes = MainController.OrdersDealsSortTypes.ALL_PERIOD;
	/**
	 * Orders whose account id had no AccountHolder in storage, grouped by that id; filled by
	 * addNotFoundAcc, and duplicates are kept.
	 */
	private Map<String, List<OrderHolder>> notFoundAccs = new HashMap<>();
	private Storage storage = InMemoryStorageImpl.getInstance();
	/**
	 * Next display number; getAndIncrement makes the first row 1, and updateTable swaps in a fresh
	 * counter.
	 */
	private AtomicInteger ordNumber = new AtomicInteger(1);
	private ToggleGroup toggleGroup;
	private RadioMenuItem currentSession;
	private RadioMenuItem currentDay;
	private RadioMenuItem allPeriod;
	private MenuItem cancelOrder;
	private MenuItem replaceOrder;
	/**
	 * Worker created in initialize that filters bus events off the publishing thread; it is shut
	 * down when the window closes.
	 */
	private ExecutorService executor;


	/**
	 * Registration happens at construction, before initialize runs; the close callback installed
	 * in initialize removes it again.
	 */
	public OrderController() {
		TradeClient.getInstance().getEventBus().addListener(this);
	}

	@Override
	public void initialize(URL location, ResourceBundle bundle) {
		this.bundle = bundle;
		this.executor = Executors.newSingleThreadExecutor();

		this.table.setPlaceholder(new Text(bundle.getString("table.no-content")));

		TableUtil.installColumn(number, "number", IntegerCell.class);
		TableUtil.installColumn(instr, "instr", TextCell.class);
		TableUtil.installColumn(acc, "acc", TextCell.class);
		installSubaccColumn();
		TableUtil.installColumn(creationTime, "creationTime", DateCell.class);
		TableUtil.installColumn(expireDate, "expireDate", ExpireDateCell.class);
		TableUtil.installColumn(price, "price", PriceCell.class);
		TableUtil.installColumn(qty, "qty", LongCell.class);
		TableUtil.installColumn(restQty, "leavesQty", LongCell.class);
		TableUtil.installColumn(cashQty, "cashQty", VolumeCell.class);
		TableUtil.installColumn(side, "side", SideCell.class);
		TableUtil.installColumn(status, "status", OrderStatusCell.class);
		TableUtil.installColumn(serial, "serial", TextCell.class);
		// Sorts serials by their numeric part instead of as text, so "X_9" comes before "X_10".
		this.serial.setComparator(new SerialComparator());
		TableUtil.installColumn(sessionId, "sessionId", IntegerCell.class);
		TableUtil.installColumn(userName, "userName", TextCell.class);
		TableUtil.installColumn(timeInForce, "timeInForce", TimeInForceCell.class);
		TableUtil.installColumn(whoRemoved, "whoRemoved", TextCell.class);
		TableUtil.installColumn(whenRemoved, "whenRemoved", DateCell.class);

		HeaderContextMenu.createHeaderContextMenu(table);
		bindTableFilter();
		fillTable();

		this.table.setOnMouseClicked(mouseEvent -> {
			// A right-click enables cancel and replace only for a NEW or PARTIALLY_FILLED
			// selection. With nothing selected, the previous state stays, and a technical
			// disconnect then disables both regardless.
			if (mouseEvent.getButton() == MouseButton.SECONDARY) {
				OrderHolder order = table.getSelectionModel().getSelectedItem();
				if (order != null) {
					if (order.getStatus() == OrderStatus.NEW || order.getStatus() == OrderStatus.PARTIALLY_FILLED) {
						cancelOrder.setDisable(false);
						replaceOrder.setDisable(false);
					} else {
						cancelOrder.setDisable(true);
						replaceOrder.setDisable(true);
					}
				}
				// The user status is stored under key 0; a missing holder counts as connected.
				UserStatusHolder uh = storage.get(UserStatusHolder.class, 0);
				if (uh != null && uh.getStatus().equals(UserStatus.TECHNICAL_DISCONNECT)) {
					cancelOrder.setDisable(true);
					replaceOrder.setDisable(true);
				}
			}
		});
		this.table.setContextMenu(makeContextMenu());
		// The worker thread and the bus listener end once the window showing the table is closed.
		TableUtil.releaseWhenClosed(this.table, this, () -> {
			TradeClient.getInstance().getEventBus().removeListener(this);
			executor.shutdown();
		});
	}

	/**
	 * A user counts as a broker when TradeClient has a broker id.
	 */
	private boolean isBroker(){
		return TradeClient.getInstance().getbrokerID() != null;
	}

	/**
	 * Brokers get the column bound to the "comment" property; for everyone else it is removed from
	 * the table, so it never shows and cannot be re-enabled from the header menu.
	 */
	private void installSubaccColumn(){
		if (isBroker()){
			TableUtil.installColumn(comment,"comment", TextCell.class);
		} else {
			table.getColumns().remove(comment);
		}
	}

	private void bindTableFilter() {
		// Escape hides a visible filter and empties the text; the find shortcut toggles the pane
		// and focuses the field when opening it, but hiding it this way leaves the typed text in
		// place.
		tablePane.setOnKeyPressed(keyEvent -> {
			if (keyEvent.getCode() == KeyCode.ESCAPE) {
				if (filterPane.isVisible()) {
					filterPane.setVisible(false);
					txtField.setText("");
				}
			} else {
				if (SceneHelper.KEY_FIND.match(keyEvent)) {
					if (filterPane.isVisible()) {
						filterPane.setVisible(false);
					} else {
						filterPane.setVisible(true);
						txtField.requestFocus();
					}
				}
			}
		});

		// Binding managed to visible makes the hidden pane take no layout space.
		filterPane.managedProperty().bind(filterPane.visibleProperty());
		filterPane.setVisible(false);

		FilterHelper.setFilter(table, txtField, masterData, new FilterHelper.AbstractFilter<OrderHolder>() {

			@Override
			public boolean filter(OrderHolder comparedItem, String template) {
				// Case-insensitive substring match against the order's localized text, e.g. the
				// template "kzt" matches an order whose text contains "KZT".
				return comparedItem.getString(bundle).toLowerCase().contains(template.toLowerCase());
			}
		});
	}

	@Override
	public void onEvent(final String eventName, final Object data) {
		if ("FIX_EVENT".equals(eventName)) {
			executor.execute(() -> {
				if (data instanceof FixUpdate) {
					FixUpdate fUpdate = (FixUpdateImpl) data;
					if (fUpdate.getMessage() instanceof ExecutionReport) {
						if (((ExecutionReport) fUpdate.getMessage()).getExecType() != ExecType.ORDER_STATUS) {
							return;
						}
						OrderHolder newOrder = (OrderHolder) fUpdate.getObject();
						if (newOrder.getSerial() == null) {
							log.warn("No serial found in ExecReport report");
							return;
						}
						// A known serial updates the existing row in place and re-sorts the table.
						// An unknown serial becomes a new row and the window title shows the new
						// count. Rows are looked up and changed on the FX thread.
						Platform.runLater(() -> {
							OrderHolder order = getOrderBySerial(newOrder.getSerial());
							if (order != null) {
								order.update(newOrder);
								table.sort();
							} else {
								addOrder(newOrder);
								// The table may not be in a window yet, so the title update is
								// skipped when there is no stage.
								if (getMyStage() != null)
									getMyStage().setTitle(bundle.getString("title.orders") + ": " + masterData.size());
							}
						});
					}
				}
			});

		}
	}

	/**
	 * Same disconnect test as the right-click handler, repeated at the moment a menu item is
	 * chosen.
	 */
	private boolean isDisconnected() {
		UserStatusHolder uh = storage.get(UserStatusHolder.class, 0);
		if (uh != null && uh.getStatus().equals(UserStatus.TECHNICAL_DISCONNECT)) {
			return true;
		}
		return false;
	}

	/**
	 * The replace form needs the instrument from storage keyed by the order's instr; if none is
	 * found, nothing opens. The form's owner is the window that owns this table's stage.
	 */
	private void showReplaceOrderForm() {
		OrderHolder order = table.getSelectionModel().getSelectedItem();
		if (order == null) return;
		InstrHolder instr = storage.get(InstrHolder.class, order.getInstr());
		if (instr != null) {
			Stage stage = (Stage) getMyStage().getOwner();
			SceneHelper.showOrderReplaceForm(instr, order, stage);
		}
	}

	@FXML
	private void cancelOrder() {
		OrderHolder order = getSelectedOrder();
		if (order != null) {
			if (order.getStatus() == OrderStatus.NEW
					|| order.getStatus() == OrderStatus.PARTIALLY_FILLED) {
				long currRef = QuickFixClient.nextRef();
				OrderCancelRequest req = new OrderCancelRequest()
						.setRef(currRef)
						.setOrderSerial(order.getSerial());
				StringBuilder logBuf = new StringBuilder();
				logBuf.append("Send cancel order:\n");
				logBuf.append("instr ").append(order.getInstr()).append("\n");
				logBuf.append("acc ").append(order.getAcc()).append("\n");
				logBuf.append("price ").append(order.getPrice()).append("\n");
				logBuf.append("qty ").append(order.getQty());
				log.info(logBuf);
				TradeClient.getInstance().sendMessage(req);
			}
		}
	}

	private OrderHolder getSelectedOrder() {
		return table.getSelectionModel().getSelectedItem();
	}

	/**
	 * Orders outside the current period are dropped before a number is taken, so numbers stay
	 * contiguous; e.g. if 3 of 5 stored orders fall in the period, they get 1, 2 and 3.
	 */
	private void addOrder(OrderHolder order) {
		if (!sortTypes.includes(order.getCreationTime(), order.getSessionId(), order.getInstr())) return;
		order.setNumber(ordNumber.getAndIncrement());
		masterData.add(order);
	}

	/**
	 * Sorts ascending by creation time; a pair where either order lacks a time compares as equal.
	 */
	public void sortOrdersByTime() {
		if (masterData.size() > 0) {
			Collections.sort(masterData, ORDER_COMPARATOR);
		}
	}

	/**
	 * Linear scan that returns the first row with an equal serial, or null.
	 */
	private OrderHolder getOrderBySerial(String serial) {
		for (OrderHolder ord : masterData) {
			if (ord.getSerial().equals(serial))
				return ord;
		}
		return null;
	}

	/**
	 * Swaps the account id for the account name and the instrument id for its symbol when storage
	 * knows them. An unknown account keeps its id and is queued in notFoundAccs.
	 */
	private void fillAccAndInstrName(OrderHolder newOrder) {
		AccountHolder acc = storage.get(AccountHolder.class, newOrder.getAcc());
		if (acc != null)
			newOrder.setAcc(acc.getName());
		else
			addNotFoundAcc(newOrder.getAcc(), newOrder);
		InstrHolder instr = storage.get(InstrHolder.class, newOrder.getInstr());
		if (instr != null)
			newOrder.setInstr(instr.getSymbol());
	}

	private void fillInstrNames() {
		CopyOnWriteArrayList<OrderHolder> orders = new CopyOnWriteArrayList<OrderHolder>(masterData);
		List<InstrHolder> instrs = storage.findAll(InstrHolder.class);
		if (instrs != null) {
			for (InstrHolder instr : instrs) {
				for (OrderHolder order : orders) {
					if (order.getInstr().equals(instr.getSymbol())) {
						order.setInstr(instr.getSymbol());
					}
				}
			}
		}
	}

	/**
	 * The list for an account id is created on first use.
	 */
	private void addNotFoundAcc(String accName, OrderHolder e) {
		List<OrderHolder> execs = notFoundAccs.get(accName);
		if (execs == null) {
			execs = new ArrayList<>();
			notFoundAccs.put(accName, execs);
		}
		execs.add(e);
	}

	/**
	 * The three runLater tasks run in order on the FX thread, so the title counts the rows the
	 * first task added. Loading happens only into an empty list, so a repeated call without
	 * clearing adds no duplicates.
	 */
	private void fillTable() {
		Platform.runLater(() -> {
			if (masterData.size() == 0) {
				List<OrderHolder> orderList = storage.findAll(OrderHolder.class);
				if (orderList != null) {
					for (OrderHolder or : orderList) {
						addOrder(or);
					}
				}
			}
		});
		Platform.runLater(() -> {
			if (getMyStage() != null)
				getMyStage().setTitle(bundle.getString("title.orders") + ": " + masterData.size());
		});
		Platform.runLater(this::fillInstrNames);
	}

	public void updateTable(MainController.OrdersDealsSortTypes sortType) {
		// sortTypes must be set before fillTable, whose deferred task reads it through addOrder.
		this.sortTypes = sortType;
		this.masterData.clear();
		this.ordNumber = new AtomicInteger(1);
		fillTable();
	}


	public void updateToggle(MainController.OrdersDealsSortTypes sortType) {
		// Any value other than the two named periods selects allPeriod.
		switch (sortType) {
			case CURRENT_SESSION:
				toggleGroup.selectToggle(currentSession);
				break;
			case CURRENT_DAY:
				toggleGroup.selectToggle(currentDay);
				break;
			case ALL_PERIOD:
			default:
				toggleGroup.selectToggle(allPeriod);
				break;
		}
	}

	/**
	 * Assigns the menu fields the right-click handler relies on. The cancel and replace actions
	 * check isDisconnected again when chosen, since the status can change between the right-click
	 * and the choice.
	 */
	private ContextMenu makeContextMenu() {
		ContextMenu ctxMenu = new ContextMenu();
		menuSort = new Menu(bundle.getString("menu.sort"));
		toggleGroup = new ToggleGroup();
		currentSession = new RadioMenuItem(bundle.getString("menu.sort.currentSession"));
		currentSession.setToggleGroup(toggleGroup);
		currentSession.setOnAction(event -> updateTable(MainController.OrdersDealsSortTypes.CURRENT_SESSION));
		currentDay = new RadioMenuItem(bundle.getString("menu.sort.currentDay"));
		currentDay.setToggleGroup(toggleGroup);
		currentDay.setOnAction(event -> updateTable(MainController.OrdersDealsSortTypes.CURRENT_DAY));
		allPeriod = new RadioMenuItem(bundle.getString("menu.sort.allPeriod"));
		allPeriod.setToggleGroup(toggleGroup);
		allPeriod.setOnAction(event -> updateTable(MainController.OrdersDealsSortTypes.ALL_PERIOD));
		toggleGroup.selectToggle(allPeriod);
		menuSort.getItems().addAll(currentSession, currentDay, allPeriod);
		menuSort.getStyleClass().addAll("menu-item-sort");
		cancelOrder = new MenuItem(bundle.getString("menu.cancel-order"));
		cancelOrder.setOnAction(event -> {
			if (!isDisconnected())
				cancelOrder();
		});
		ctxMenu.setId("table-menu");
		MenuItem exportToExcel = new MenuItem(bundle.getString("menu.exportExcel"));
		exportToExcel.setOnAction(event -> {
			ctxMenu.hide();
			String title = String.format(bundle.getString("title.saveAs.table"), bundle.getString("tab.orders"));
			ExcelExportHelper.exportToExcelFile(title, getMyStage(), table);
		});
		// Alt+F10 triggers the Excel export.
		exportToExcel.setAccelerator(new KeyCodeCombination(KeyCode.F10, KeyCodeCombination.ALT_DOWN));
		replaceOrder = new MenuItem(bundle.getString("menu.replace-order"));
		replaceOrder.setOnAction(event -> {
			if (!isDisconnected())
				showReplaceOrderForm();
		});
		ctxMenu.getItems().addAll(exportToExcel, menuSort, replaceOrder, cancelOrder);
		return ctxMenu;
	}

	/**
	 * Returns null until the table is attached to a scene.
	 */
	public Stage getMyStage() {
		return table.getScene() != null ? (Stage) table.getScene().getWindow() : null;
	}

	@Override
	public Element serialize() {
		Element el = XmlTableSerializer.serializeTable(table, XML_NAME);
		if (el != null) {
			return el;
		}
		return null;
	}

	@Override
	public void deserialize(Element win) {
		if (win == null) {
			return;
		}
		Element el = win.getChild(XML_NAME);
		if (el != null) {
			Platform.runLater(() -> {
				XmlTableSerializer.deserializeTable(table, el);
				ObservableList<? extends TableColumn<OrderHolder, ?>> xmlSortOrder = XmlTableSerializer.getXmlSortOrder();
				if (!xmlSortOrder.isEmpty()) {
					table.getSortOrder().clear();
					table.getSortOrder().addAll(xmlSortOrder);
				}
				HeaderContextMenu.createHeaderContextMenu(table);
			});
		}
	}

	@Override
	public void onChangeLocale(ResourceBundle bundle) {
		Platform.runLater(() -> {
			instr.setText(bundle.getString("orders.instr"));
			acc.setText(bundle.getString("orders.account"));
			price.setText(bundle.getString("orders.price"));
			qty.setText(bundle.getString("orders.qty"));
			restQty.setText(bundle.getString("orders.rest_qty"));
			cashQty.setText(bundle.getString("orders.volume"));
			side.setText(bundle.getString("orders.side"));
			creationTime.setText(bundle.getString("orders.created"));
			expireDate.setText(bundle.getString("orders.expireDate"));
			status.setText(bundle.getString("orders.status"));
			serial.setText(bundle.getString("orders.number.id"));
			sessionId.setText(bundle.getString("orders.session.id"));
			getMyStage().setTitle(bundle.getString("title.orders") + ": " + masterData.size());
		});
	}

//===========================Cell Factories=============================

	public static class OrderStatusCell<K> extends TableCell<K, OrderStatus> {
		/**
		 * Shared by every cell and read once, when the class loads.
		 */
		public final static ResourceBundle BUNDLE = TerminalConfig.getInstance().getBundle();

		public OrderStatusCell() {
			setAlignment(Pos.BASELINE_LEFT);
		}

		/**
		 * Removes every "order-status-" style class; matches are collected first so the list is
		 * not changed while it is being iterated.
		 */
		private static void clearStatusClasses(List<String> styles) {
			List<String> toDel = new ArrayList<>();
			for (String style : styles) {
				if (style.startsWith("order-status-"))
					toDel.add(style);
			}
			styles.removeAll(toDel);
		}

		@Override
		protected void updateItem(OrderStatus item, boolean empty) {
			super.updateItem(item, empty);
			TableRow tr = getTableRow();
			if (!empty && item != null) {
				String text = BUNDLE.getString("label.order-status." + item.toString().toLowerCase());
				setText(text);
				clearStatusClasses(getStyleClass());
				if (tr != null) {
					String id = "order-status-" + item.name().toLowerCase();
					tr.setId(id);
				}
			} else {
				setText("");
				if (tr != null) {
					tr.setId(null);
				}
			}
		}
	}

	/**
	 * Orders by creation time; a null order or a null time makes the pair compare as 0.
	 */
	private static class OrderCreateTimeComparator implements Comparator<OrderHolder> {
		@Override
		public int compare(OrderHolder o1, OrderHolder o2) {
			if (o1 != null && o2 != null && o1.getCreationTime() != null && o2.getCreationTime() != null) {
				return o1.getCreationTime().compareTo(o2.getCreationTime());
			} else return 0;
		}

	}
}
