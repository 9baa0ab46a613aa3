/*
 * Runs one quotes window for the instrument picked in the autocomplete box. The constructor
 * registers the controller on the shared event bus, and onEvent receives FIX updates. Each update
 * first refreshes the matching box item's market data; if it concerns the current instrument,
 * updateCurrentInstrQuotes then rebuilds the nested QuoteModel on the FX thread. QuoteModel splits
 * quotes into bid and ask lists, sorts them, trims them to the market depth and merges equal-price
 * bid/ask pairs into single table rows. Double clicks, the context menu, numpad keys and buttons
 * open order forms or cancel own orders. Window geometry and the selected symbol are saved to XML
 * and restored, with the symbol re-selected once a valid security list containing it arrives.
 */
package kz.peldarix.next.gui.forms.quotes;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import kz.peldarix.fix.ComplexEventType;
import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.SecurityRequestResult;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.messages.MDIncRefresh;
import kz.peldarix.fix.messages.OrderCancelRequest;
import kz.peldarix.fix.messages.SecurityList;
import kz.peldarix.fix.messages.SecurityStatus;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.gui.custom.autocomplete.AutoFillTextBox;
import kz.peldarix.next.gui.forms.quotes.cell.QuoteCells;
import kz.peldarix.next.gui.forms.quotes.comparator.QuoteComparators;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.helpers.TableUtil;
import kz.peldarix.next.gui.tables.HeaderContextMenu;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.FixUpdate;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.domain.QuoteHolder;
import kz.peldarix.next.model.domain.QuoteHolderF;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.model.storage.predicate.Predicate;
import kz.peldarix.next.utils.DateConverter;

import org.apache.log4j.Logger;
import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * Котировки.
 */
public class QuotesFormController implements Initializable, EventBus.Listener, XmlSerializable {
    private static final Logger log = Logger.getLogger(QuotesFormController.class);
    
    /** Компаратор котировок на покупку (bid). */
    public static final Comparator<QuoteHolder> BID_COMPARATOR = new QuoteComparators.BidComparator();
    
    /** Компаратор котировок на продажу (ask). */
    public static final Comparator<QuoteHolder> ASK_COMPARATOR = new QuoteComparators.AskComparator();
 
    /** Компаратор для свопов, котировки на покупку (bid). */
    public static final Comparator<QuoteHolder> BID_SWAP_COMPARATOR = new QuoteComparators.BidSwapComparator();
    
    /** Компаратор для свопов, котировки на продажу (ask). */
    public static final Comparator<QuoteHolder> ASK_SWAP_COMPARATOR = new QuoteComparators.AskSwapComparator();
    
    /** Глубина стрима котировок */
    public static final int QUOTES_DEPTH = 5;
    
    /** Индекс заявки на покупку */
    public static final int INDEX_BUY = 0;
    
    /** Индекс заявки на продажу */
    public static final int INDEX_SELL = 1;
    
    /** Используется для сравнения цен */ 
    public static final double DELTA = 0.0000001;
 
    /** Франкфуртская сессия */
    private static boolean isFrankfurt = false;
    
    /**
     * Reads a static flag, so every quotes window and its QuoteModel see the same value;
     * setInstrument and updateCurrentInstrQuotes write it.
     */
    public boolean isFrankfurt() {
        return isFrankfurt;
    }
    
    /**
     * Writes the static field through the class name, so a change made for one window's instrument
     * also affects QuoteModel.update in every other open window.
     */
    public void setFrankfurt(boolean frankfurt) {
        QuotesFormController.isFrankfurt = frankfurt;
    }
    
	@FXML
	private BorderPane mainPane;
	
	@FXML
	private TableView<QuoteHolder> bidQuotesTable;

	/**
	 * Alternative quotes view; updateQuotesStyle keeps it in quotesPanel only while oldStyle is
	 * false.
	 */
	@FXML
	private GridPane newStyleQuotesPanel;

	@FXML
	private TableColumn<QuoteHolder, Double> bidPriceColumn;

	@FXML
	private AutoFillTextBox<InstrHolder> instrBox;

	/**
	 * Container that updateQuotesStyle keeps holding one of the two quote views at a time.
	 */
	@FXML
	private VBox quotesPanel;

	/**
	 * Its items list is the one QuoteModel.getData returns, so each QuoteModel.update refills the
	 * rows in place; each row is a QuoteHolderF that may carry a bid and an ask quantity.
	 */
	@FXML
	private TableView<QuoteHolderF> oldStyleQuotesTable;

	@FXML
	private TableColumn<QuoteHolderF, Long> bidColumn;

	@FXML
	private TableColumn<QuoteHolderF, Long> askColumn;

	@FXML
	private TableColumn<QuoteHolderF, Double> priceColumn;

	/**
	 * Own-order quantity column bound to the "qty" property; it is also handed to the header
	 * context menu.
	 */
	@FXML
	private TableColumn<QuoteHolderF, Long> my;

	/**
	 * Its label is set to a single glyph character in initialize.
	 */
	@FXML
	private Button copyBtn;

	@FXML
	private Button buyBtn;

	@FXML
	private Button sellBtn;

    /** Надпись цены Frankfurt */
    @FXML
    Label priceLabel;

    /** Значение цены Frankfurt */
    @FXML
    Label priceValue;
 
    /** Надпись времени начала Frankfurt */
    @FXML
    Label startDTLabel;

    /** Значение времени начала Frankfurt */
    @FXML
    Label startDTValue;

    /** Надпись времени окончания Frankfurt */
    @FXML
    Label endDTLabel;

    /** Значение времени окончания Frankfurt */
    @FXML
    Label endDTValue;

    
    /** Текущий выбранный инструмент */
	public InstrHolder currentInstr;
	
	/** Контекстное меню с заявкой на продажу / покупку для выбранной строки */
	private ContextMenu ctxMenu;
	
	/** Модель таблицы */
	private QuoteModel quoteModel;
	
	/** Локализация интерфейса */
	private ResourceBundle bundle;
	
	/** Хранилище */
	private final Storage storage = InMemoryStorageImpl.getInstance();
	
	/** Надпись в контекстном меню - продажа */
	private String sellMenuTitle;

	/** Надпись в контекстном меню - покупка */
	private String buyMenuTitle;
	
    /**
     * true shows oldStyleQuotesTable, false shows newStyleQuotesPanel; changeQuotesStyle flips it.
     */
    private boolean oldStyle = true;
    
	/**
	 * Element and attribute names written by serialize and read back by deserialize; renaming one
	 * breaks loading of previously saved layouts.
	 */
	private static final String XML_NAME = "quote_controller";
	private static final String XML_X = "x";
	private static final String XML_Y = "y";
	private static final String XML_HEIGHT = "height";
	private static final String XML_WIDTH = "width";
	
	private static final String XML_INSTR = "instrument";
	private static final String XML_SYMBOL = "symbol";
	
	/** Инструмент должен быть выбран после загрузки */
	private String postLoadInstrSymbol="";
	
	/**
	 * Created by makeContextMenu during initialize; the right-click handler and onEvent enable or
	 * disable them, so they are null before initialize runs.
	 */
	private MenuItem buyMenu;
	private MenuItem sellMenu;
	private MenuItem cancelOrder;
	
    /**
     * Registers with the event bus of the TradeClient singleton, so onEvent starts receiving
     * notifications as soon as the controller is constructed.
     */
    public QuotesFormController() {
        EventBus eventBus = TradeClient.getInstance().getEventBus();
        eventBus.addListener(this);
    }
	
	/**
	 * Выбор текущего инструмента и выставление фокуса на поле
	 * выбора инструмента.
	 * 
	 * @param instr инструмент
	 */
	public void init(InstrHolder instr) {
	    // With null, only rewrites the current symbol into the box and keeps the instrument as it
	    // is; with an instrument, setInstrument applies it at once and the box text is updated
	    // later on the FX thread.
	    if (instr == null) {
	        if (currentInstr != null && currentInstr.hasSymbol()) {
	            instrBox.setText(currentInstr.getSymbol());
	            instrBox.hidePopup();
	        }
	    } else {
	        setInstrument(instr);
	        if (instr.hasSymbol()) {
	            Platform.runLater(() -> {
	                instrBox.setText(instr.getSymbol());
	                instrBox.hidePopup();
	            });
	        }
	    }
	}

	/**
	 * Список инструментов.
	 */
	public void initInstrBox() {
	    // Fills the box with every instrument in storage; a null result leaves the box empty until
	    // a security list adds items in onEvent.
	    List<InstrHolder> instrs = storage.findAll(InstrHolder.class);
	    if (instrs != null) {
	        instrBox.getItems().addAll(instrs);
	    }
		
		// On each key release, an exact case-insensitive symbol match selects that item, so typing
		// "abc" selects "ABC"; if several items share the symbol, each match calls setInstrument
		// and the last one wins.
		instrBox.setOnKeyReleased(keyEvent -> {
		    ObservableList<InstrHolder> items = instrBox.getItems();
		    String text = instrBox.getText();
		    for (InstrHolder i : items) {
                if (text.equalsIgnoreCase(i.getSymbol())) {
                    setInstrument(i);
                }
            }
		});
		
        // When a suggestion is picked, the equal item is looked up in the box so the selected
        // instance is the box's own object, which updateQuotes keeps refreshed.
        instrBox.getListView().getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if (newValue != null) {
                for (InstrHolder i : instrBox.getItems()) {
                    if (newValue.equals(i)) {
                        setInstrument(i);
                    }
                }
            }
        });

	}
	
	@Override
	public void initialize(URL url, ResourceBundle bundle) {
		// Kept for makeContextMenu, which reads the "menu.cancel-order" text from it.
		this.bundle = bundle;
		
		// The menu titles must be read before initOldStyleQuotesTable, because that method builds
		// the context menu from them.
		sellMenuTitle = bundle.getString("button.sell");
		buyMenuTitle = bundle.getString("button.buy");
		
		initOldStyleQuotesTable();
		copyBtn.setText("\uf0c5");
		// oldStyle starts true, so this puts the table in quotesPanel; the Frankfurt labels stay
		// hidden until an instrument needs them.
		updateQuotesStyle();
		hideAllFrankControls();
	}
	
	/**
	 * Установка таблицы котировок на лучшую цену покупки (или продажи).
	 */
	public void setScrollToBestPrices() {
	    // Uses the best buy price, or the best sell price if there is none; a non-swap instrument
	    // with neither returns, while a swap instrument searches with price 0. The matching quote
	    // is looked up in the table, and the table scrolls one row past its index, so a lookup
	    // that finds no row gives index -1 and scrolls to row 0.
	    if (currentInstr != null) {
	        double bestPrice = 0D;
	        if (currentInstr.hasBestBuyPrice()) {
	            bestPrice = currentInstr.getBestBuyPrice();
	        } else if (currentInstr.hasBestSellPrice()) {
	            bestPrice = currentInstr.getBestSellPrice();
	        }
	        if (bestPrice == 0D && ! currentInstr.isSwap()) return;
	        
            QuoteHolder qh = null;
            qh = quoteModel.getQuote(bestPrice);
            if (qh != null) {
                int idx = oldStyleQuotesTable.getItems().indexOf(qh);
                oldStyleQuotesTable.scrollTo(idx + 1);
            }
	    }
	}
	
	private void initOldStyleQuotesTable() {
		// Constrained resizing makes the columns share the table width instead of adding a
		// horizontal scrollbar.
		oldStyleQuotesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
		
        // Binds each column to a property of QuoteHolderF and the cell class that renders it; the
        // order here matches the fixed order restored by the listener below.
        TableUtil.installColumn(askColumn, "qtyASK", QuoteCells.AskQuoteCell.class); //$NON-NLS-1$
        TableUtil.installColumn(priceColumn, "price", QuoteCells.PriceCellOld.class); //$NON-NLS-1$
        TableUtil.installColumn(bidColumn, "qtyBID", QuoteCells.BidQuoteCell.class); //$NON-NLS-1$
        TableUtil.installColumn(my, "qty", QuoteCells.MyQuoteQtyCell.class); //$NON-NLS-1$
        
		// не дадим сделать ничего лишнего с таблицей
		// (убрать или вставить колонку, переместить
		// колонку и т.д.)
        oldStyleQuotesTable.getColumns().addListener((ListChangeListener<? super TableColumn<QuoteHolderF, ?>>) c -> {
            // Only the first change in the batch is examined; when it is a replacement, the column
            // list is reset to ask, price, bid, own quantity.
            c.next();
            if (c.wasReplaced()) {
                oldStyleQuotesTable.getColumns().clear();
                oldStyleQuotesTable.getColumns().setAll(
                        askColumn,
                        priceColumn,
                        bidColumn,
                        my);
            }
        });
		
        // Resizes the window to 90 pixels per column still in the table, e.g. 4 columns give a
        // width of 360.
        HeaderContextMenu.TableAction tableAction = () -> {
            Stage stage = (Stage) mainPane.getScene().getWindow();
            final int colSize = oldStyleQuotesTable.getColumns().size();
            stage.setWidth(colSize * 90);
        };

        HeaderContextMenu.createHeaderContextMenu(oldStyleQuotesTable, tableAction, my);
		
		// An empty Text replaces the table's default message for empty content, so an empty table
		// shows nothing.
		oldStyleQuotesTable.setPlaceholder(new Text());
		
		// A double primary click opens an order form for the selected row with no forced side. A
		// secondary click enables only the menu items that fit the row: a BUY (bid) row allows
		// selling into it, a SELL (ask) row allows buying, and a merged FRANKFURT row allows both.
		// Cancel is enabled only when the row is flagged as having an own order.
		oldStyleQuotesTable.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				QuoteHolderF quote = oldStyleQuotesTable.getSelectionModel().getSelectedItem();
				if (mouseEvent.getButton().equals(MouseButton.PRIMARY)) {
					if (mouseEvent.getClickCount() == 2) {
						showOrderForm(quote, null);
					}
				} else if (mouseEvent.getButton() == MouseButton.SECONDARY) {
				    if (quote == null) {
	                    return;
	                }
                    final QuoteHolder.Type typeSide = quote.getType();
                    // если нет схлопывания, то операции покупка или продажа возможны
                    if (typeSide == QuoteHolder.Type.BUY) {
                        sellMenu.setDisable(false);
                        buyMenu.setDisable(true);
                    } else if( typeSide == QuoteHolder.Type.SELL ) {
                        sellMenu.setDisable(true);
                        buyMenu.setDisable(false);
                    } else if (typeSide == QuoteHolder.Type.FRANKFURT ) {
                        sellMenu.setDisable(false);
                        buyMenu.setDisable(false);
                    }
                    // здесь нужно добавить проверку по типу ордера для Frankfurt
                    cancelOrder.setDisable(!quote.isMyOrder());
                }
			}
		});
		// The menu is shown only while the table has rows; on an empty table it is hidden even if
		// requested.
		oldStyleQuotesTable.setContextMenu(makeContextMenu());
		oldStyleQuotesTable.setOnContextMenuRequested(on -> {
			if (oldStyleQuotesTable.getItems().size() > 0) {
				ctxMenu.show(getMyStage());
			} else {
				ctxMenu.hide();
			}
		});
		
		// Numpad plus opens a buy at the best offer and numpad minus opens a sell at the best bid,
		// through showOrderForm(Side).
		oldStyleQuotesTable.setOnKeyPressed(new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent keyEvent) {
				if (keyEvent.getCode() == KeyCode.ADD) {
				    showOrderForm(Side.BUY);
				} else if (keyEvent.getCode() == KeyCode.SUBTRACT) {
				    showOrderForm(Side.SELL);
				}
			}
		});
	}
	
	/**
	 * Removes the view not in use and adds the wanted one only if it is absent, because JavaFX
	 * rejects adding a node that is already a child of the same parent.
	 */
	private void updateQuotesStyle() {
		if (oldStyle) {
			quotesPanel.getChildren().remove(newStyleQuotesPanel);
			if (! quotesPanel.getChildren().contains(oldStyleQuotesTable)) {
				quotesPanel.getChildren().add(oldStyleQuotesTable);
			}
		} else {
			quotesPanel.getChildren().remove(oldStyleQuotesTable);
			if (! quotesPanel.getChildren().contains(newStyleQuotesPanel)) {
				quotesPanel.getChildren().add(newStyleQuotesPanel);
			}
		}
	}
	
	@FXML
	private void changeQuotesStyle() {
		// Flips the view flag; the quote data itself is not touched.
		oldStyle = ! oldStyle;
		updateQuotesStyle();
	}
	
    /**
     * Only "FIX_EVENT" carrying a FixUpdate is handled, and the message class decides the branch.
     * Store updates run on the calling thread, while every table and menu change is posted with
     * Platform.runLater.
     */
    @Override
    public void onEvent(String event, Object data) {
        switch (event) {
        case "FIX_EVENT":
            if (data instanceof FixUpdate) {
                FixUpdate fUpdate = (FixUpdate) data;
                if (fUpdate.getMessage() instanceof SecurityList) {
                    SecurityList list = (SecurityList) fUpdate.getMessage();
                    // Only successful security lists are used; the attached object is cast to a
                    // collection of instruments without a type check.
                    if (list.getSecRequestResult() ==  SecurityRequestResult.VALID_REQUEST) {
                        Collection<InstrHolder> newInstrs = (Collection <InstrHolder>)fUpdate.getObject();
                        for (InstrHolder newInstr : newInstrs) {
                            // The saved symbol is matched once. The batch containing it is added
                            // to the box and that instrument selected on the FX thread, then the
                            // symbol is reset to "" so later items and messages skip this branch.
                            if (!"".equals(postLoadInstrSymbol)) {
                                if( postLoadInstrSymbol.equals(newInstr.getSymbol())) {
                                    //FIXME Не думаю, что следующий метод
                                    // следует использовать для добавления элементов
                                    // в список. Предложил бы использовать SetChangeListener,
                                    // тогда в одном месте можно следить за добавлением к списку.
                                    Platform.runLater(() -> {
                                        instrBox.getItems().addAll(newInstrs);
                                        init(newInstr);
                                    });
                                    postLoadInstrSymbol = "";
                                }
                            }
                        }
                    }
                } else if(fUpdate.getMessage() instanceof MDIncRefresh) {
                    // An incremental refresh carries a collection of instruments; each one is
                    // merged into its box item, and the table is rebuilt on the FX thread only for
                    // the current instrument.
                    Collection<InstrHolder> newInstrs = (Collection <InstrHolder>)fUpdate.getObject();
                    for (InstrHolder i : newInstrs) {
                            updateQuotes(i);
                            if (currentInstr != null && currentInstr.equals(i)) {
                                Platform.runLater(() -> {
                                    updateCurrentInstrQuotes(i);
                                });
                            }
                    }
                } else if (fUpdate.getMessage() instanceof SecurityStatus) {
                    // A security status carries a single instrument, handled like one element of
                    // an incremental refresh.
                    InstrHolder newInstr = (InstrHolder) fUpdate.getObject();
                    if (newInstr != null) {
                        updateQuotes(newInstr);
                        if (currentInstr != null && currentInstr.equals(newInstr)) {
                            Platform.runLater(() -> {
                                updateCurrentInstrQuotes(newInstr);
                            });
                        }
                    }
                }
                // Runs after every FixUpdate, whatever its message type, and disables buy and sell
                // when the table has no rows.
                Platform.runLater(() -> {
                    if (oldStyleQuotesTable.getItems().size() == 0) {
                        buyMenu.setDisable(true);
                        sellMenu.setDisable(true);
                    }
                });
            }
            break;
            
        default:
            break;
        }
    }
	
	/**
     * Установка текущего инструмента.
     * 
     * @param instr инструмент
     */
    private void setInstrument(InstrHolder instr) {
        // A null instrument leaves the current selection and the table unchanged.
        if (instr == null) {
            return;
        }

        currentInstr = instr;

        // Depth 0 means no limit: QuoteModel.update then shows every quote through
        // updateWithoutDepth.
        int depth = 0;

        if (instr.hasMarketDepth()) {
            depth = instr.getMarketDepth();
        }
        
        // Trade condition "F" switches the shared Frankfurt flag on, and any other or missing
        // condition switches it off.
        if (currentInstr.hasTradeCondition() && currentInstr.getTradeCondition().getValue().equals("F")) {
            setFrankfurt(true);
        } else {
            setFrankfurt(false);
        }

        // для своп инструментов устанавливаем свой компаратор
        if (currentInstr.isSwap()) {
            // Each selection gets a fresh model, so quotes of the previous instrument are dropped;
            // swap instruments are sorted with the swap bid comparator.
            quoteModel = new QuoteModel(BID_SWAP_COMPARATOR, depth);
        } else {
            quoteModel = new QuoteModel(BID_COMPARATOR, depth);
        }

        // The table must receive the new model's list before updateCurrentInstrQuotes fills it,
        // because the model refills that same list object in place.
        oldStyleQuotesTable.setItems(quoteModel.getData());
        updateCurrentInstrQuotes(instr);
    }
	
	/**
     * Обновление котировок для инструмента.
     * 
     * @param newInstr
     *            инструмент
     */
    private void updateQuotes(InstrHolder newInstr) {
        // обновление идет только в том случае когда
        // получены поля, отвечающие за котировки для инструмента
        if (newInstr == null || newInstr.getQuotes() == null) {
            return;
        }

        // Merges the received market data into the first box item equal to the update; the break
        // stops after one item, and an instrument not in the box is ignored.
        for (InstrHolder i : instrBox.getItems()) {
            if (i.equals(newInstr)) {
                i.updateMarketData(newInstr);
                break;
            }
        }

    }
    
    /**
     * Обновление котировок для текущего инструмента.
     * 
     * @param newInstr
     *            инструмент
     */
    private void updateCurrentInstrQuotes(InstrHolder newInstr) {
        // обновление идет только в том случае когда
        // получены поля, отвечающие за котировки для инструмента
        if (newInstr == null || newInstr.getQuotes() == null) {
            // Without quotes nothing is rebuilt, and the table keeps its current rows.
            return;
        }

        // обновляем котировки если получили по текущему инструменту
        if (currentInstr.equals(newInstr)) {
            // Starting from empty lists makes every call a full rebuild rather than an incremental
            // one.
            quoteModel.clearAll();

            hideAllFrankControls();
            
            // The non-short-circuit | evaluates both checks; either instrument having condition
            // "F" forces Frankfurt mode with depth 0. Otherwise depth comes from newInstr, then
            // from currentInstr, and finally falls back to 0 when both are missing.
            if ((isFrankfurtFromTradeCondition(currentInstr)) | (isFrankfurtFromTradeCondition(newInstr))) {
                setFrankfurt(true);
                quoteModel.setDepth(0);
            } else {
                setFrankfurt(false);
                if (newInstr.hasMarketDepth()) {
                    quoteModel.setDepth(newInstr.getMarketDepth());
                } else {
                    quoteModel.setDepth(nvl(currentInstr.getMarketDepth(), 0));
                }
            }

            // With Frankfurt condition, Frankfurt event type and an event price, the price is
            // shown. If a start date exists, start and end are shown as local HH:mm:ss, and the
            // end is hidden when it equals the start, e.g. start and end both at 10:00:00 show
            // price and start only. Without a start date, only the price is shown.
            if (isFrankfurtFromTradeCondition(currentInstr) && isFrankfurtFromComplexEventType(currentInstr) && currentInstr.hasComplexEventPrice()) {
                priceValue.setText(Double.toString(currentInstr.getComplexEventPrice().doubleValue()));
                showOnlyPriceFrankControls();
                DateFormat tf = new SimpleDateFormat("HH:mm:ss");
                if(currentInstr.hasComplexEventStartdate()) {
                   startDTValue.setText(tf.format(DateConverter.toLocal(currentInstr.getComplexEventStartdate())));
                   endDTValue.setText(tf.format(DateConverter.toLocal(currentInstr.getComplexEventEnddate())));
                   if (currentInstr.getComplexEventStartdate().equals(currentInstr.getComplexEventEnddate())) {
                       showOnlyPriceAndStartDateFrankControls();
                   } else {
                       showAllFrankControls();
                   }
                }
            } else if (isFrankfurtFromTradeCondition(currentInstr) && isFrankfurtFromComplexEventType(currentInstr) && ! currentInstr.hasComplexEventPrice()) {
                // Without an event price, all six labels are shown when a start date exists; with
                // no start date they stay hidden from the earlier hideAllFrankControls call.
                DateFormat tf = new SimpleDateFormat("HH:mm:ss");
                if(currentInstr.hasComplexEventStartdate()) {
                   startDTValue.setText(tf.format(DateConverter.toLocal(currentInstr.getComplexEventStartdate())));
                   endDTValue.setText(tf.format(DateConverter.toLocal(currentInstr.getComplexEventEnddate())));
                   showAllFrankControls();
                }
            } else if (isNotFrankfurtFromTradeCondition(currentInstr) | (isNotFrankfurtFromTradeCondition(newInstr))) {
                hideAllFrankControls();
            }

            

            // Each quote is added and then flagged as having an own order when storage holds a NEW
            // or PARTIALLY_FILLED order with the same symbol and exactly the same price, e.g. an
            // active order at 100.5 marks the 100.5 quote. Unlike getQuote, this compares prices
            // with == and not within DELTA, and a null search result leaves the quote's flag
            // unchanged.
            for (QuoteHolder q : currentInstr.getQuotes()) {
                quoteModel.addQuote(q);
                // ищем свои ордера на ту же позицию и выставляем признак
                List<OrderHolder> orderList = storage.findAll(OrderHolder.class, orderHolder -> {
                    return (orderHolder.getInstr().equals(q.getInstrSymbol()))
                            && (orderHolder.getPrice().doubleValue() == q.getPrice());
                });
                if (orderList != null) {
                    boolean hasMyOrder = false;
                    for (OrderHolder o : orderList) {
                        if ((o.getStatus() == OrderStatus.NEW)
                                || (o.getStatus() == OrderStatus.PARTIALLY_FILLED)) {
                            hasMyOrder = true;
                            break;
                        }
                    }
                    q.setMyOrder(hasMyOrder);
                }
            }
            // addQuote set the dirty flag, so rows are rebuilt; when the instrument has no quotes,
            // update does nothing and the table stays empty after clearAll.
            quoteModel.update();
        }
    }
    
    /**
      * Прячем лэйблы Frankfurt
      * 
      */
     private void hideAllFrankControls() {
         // Called on initialize and at the start of every rebuild, so the labels are visible only
         // when a Frankfurt branch re-shows them.
         priceLabel.setVisible(false);
         priceValue.setVisible(false);
         startDTLabel.setVisible(false);
         startDTValue.setVisible(false);
         endDTLabel.setVisible(false);
         endDTValue.setVisible(false);
     }

    /**
     * Показываем лэйблы Frankfurt
     */
    private void showAllFrankControls() {
         // Used when the Frankfurt event has distinct start and end times, or has no price but a
         // start date.
         priceLabel.setVisible(true);
         priceValue.setVisible(true);
         startDTLabel.setVisible(true);
         startDTValue.setVisible(true);
         endDTLabel.setVisible(true);
         endDTValue.setVisible(true);
     }

    /**
     * Показываем только цену из лэйблов Frankfurt
     * 
     */
    private void showOnlyPriceFrankControls() {
        // Used when the Frankfurt event has a price but no start date.
        priceLabel.setVisible(true);
        priceValue.setVisible(true);
        startDTLabel.setVisible(false);
        startDTValue.setVisible(false);
        endDTLabel.setVisible(false);
        endDTValue.setVisible(false);
    }

    /**
     * Показываем только время и цену лэйблы Frankfurt
     */
    private void showOnlyPriceAndStartDateFrankControls() {
         // Used when the Frankfurt event starts and ends at the same moment, so one time is
         // enough.
         priceLabel.setVisible(true);
         priceValue.setVisible(true);
         startDTLabel.setVisible(true);
         startDTValue.setVisible(true);
         endDTLabel.setVisible(false);
         endDTValue.setVisible(false);
     }

    /**
     * Показываем лэйблы Frankfurt
     * 
     * @param show
     */
    private void showControls(boolean show, boolean withEndDT, boolean onlyPrice) {
        // Maps the flags to label visibility: with withEndDT and not onlyPrice all six labels take
        // show; without both flags, price and start take show and the end labels take !show; with
        // onlyPrice alone only the price labels take show; with both flags all six take !show.
        // E.g. (true, false, true) shows the price only.
        if (withEndDT && !onlyPrice) {
            priceLabel.setVisible(show);
            priceValue.setVisible(show);
            startDTLabel.setVisible(show);
            startDTValue.setVisible(show);
            endDTLabel.setVisible(show);
            endDTValue.setVisible(show);
        } else if (!withEndDT && !onlyPrice){
            priceLabel.setVisible(show);
            priceValue.setVisible(show);
            startDTLabel.setVisible(show);
            startDTValue.setVisible(show);
            endDTLabel.setVisible(!show);
            endDTValue.setVisible(!show);
        } else if (!withEndDT && onlyPrice) {
            priceLabel.setVisible(show);
            priceValue.setVisible(show);
            startDTLabel.setVisible(!show);
            startDTValue.setVisible(!show);
            endDTLabel.setVisible(!show);
            endDTValue.setVisible(!show);
        } else if (withEndDT && onlyPrice) {
            priceLabel.setVisible(!show);
            priceValue.setVisible(!show);
            startDTLabel.setVisible(!show);
            startDTValue.setVisible(!show);
            endDTLabel.setVisible(!show);
            endDTValue.setVisible(!show);
        }
    }

    /**
     * Если первый аргумент null, то возвращает второй.
     * 
     * @param arg0
     *            первый аргумент
     * @param arg1
     *            второй аргумент
     * @return arg0 != null ? arg0 : arg1
     */
    public <T> T nvl(T arg0, T arg1) {
        return (arg0 == null) ? arg1 : arg0;
    }

    /**
     * True only when a trade condition is present and equals "F".
     */
    private boolean isFrankfurtFromTradeCondition(InstrHolder instr) {
        return instr.hasTradeCondition() && instr.getTradeCondition().getValue().equals("F");
    }

    /**
     * Compares the numeric complex event type with the FRANKFURT constant's value; a missing type
     * gives false.
     */
    private boolean isFrankfurtFromComplexEventType(InstrHolder instr) {
        return instr.hasComplexEventType() &&
                        instr.getComplexEventType().intValue() == ComplexEventType.FRANKFURT.getValue();
    }

    /**
     * Not the negation of isFrankfurtFromTradeCondition: an instrument with no trade condition
     * makes both methods return false.
     */
    private boolean isNotFrankfurtFromTradeCondition(InstrHolder instr) {
        return instr.hasTradeCondition() && !instr.getTradeCondition().getValue().equals("F");
    }
    
     
    
    /**
     * Округление цены.
     * 
     * @return price округлённая цена
     */
    public static double round(final double value) {
        // Scales by 100, rounds half up with Math.round and scales back, e.g. 1.236 gives 123.6,
        // then 124, then 1.24.
        return (double) Math.round(value * 100) / 100;
    }
    
    
	/** Расчёт выравнивания */
	private static int calcPadding(int digits, int initialGap, double prefWidth) {
		// Subtracts 8 pixels per digit from the preferred width and takes initialGap off only when
		// the gap exceeds it, e.g. 6 digits, width 90, initialGap 10 gives 42 - 10 = 32, while
		// width 50 gives 2 unchanged.
		int gap = (int) Math.round(prefWidth - (digits * 8));
		if (gap > initialGap) {
			gap -= initialGap;
		}
		return gap;
	}
	
	/**
	 * Requires mainPane to be in a scene; the cast assumes that scene's window is a Stage.
	 */
	public Stage getMyStage() {
		return (Stage) mainPane.getScene().getWindow();
	}

	/**
	 * The owner window is passed as parent to every order form and cloned quotes window this
	 * controller opens.
	 */
	public Stage getMainStage() {
		return (Stage) getMyStage().getOwner();
	}
	
	@Override
	public Element serialize() {
		// Saves position and size as Double.toString text, e.g. "340.0", and adds an instrument
		// child holding the symbol only when an instrument is selected; with no stage it returns
		// null.
		Stage stage = getMyStage();
		if (stage != null) {
			String height = Double.toString(stage.getHeight());
			String width = Double.toString(stage.getWidth());
			
			String x = Double.toString(stage.getX());
			String y = Double.toString(stage.getY());
			
			Element el = new Element(XML_NAME);
			el.setAttribute(XML_X, x);
			el.setAttribute(XML_Y, y);
			el.setAttribute(XML_HEIGHT, height);
			el.setAttribute(XML_WIDTH, width);
			
			if (currentInstr != null) {
				Element instr = new Element(XML_INSTR);
				instr.setAttribute(XML_SYMBOL, currentInstr.getSymbol());
				el.addContent(instr);
			}
			
			return el;
		} else {
			return null;
		}
	}
	
	@Override
	public void deserialize(Element win) {
		// Expects the parent element and looks up the quote_controller child inside it. Missing
		// attributes fall back to x 0, y 0, height 250, width 340. The saved symbol is only
		// recorded here and is selected later by onEvent. Geometry is applied on the FX thread; a
		// non-numeric attribute makes Double.parseDouble throw there, and a negative x or y moves
		// the window to (0, 0), e.g. x -5, y 200 gives 0, 0.
		if (win == null) {
			return;
		}
		Element el = win.getChild(XML_NAME);
		if (el != null) {
			Attribute xAtt = el.getAttribute(XML_X);
			Attribute yAtt = el.getAttribute(XML_Y);
			Attribute heightAtt = el.getAttribute(XML_HEIGHT);
			Attribute widthAtt = el.getAttribute(XML_WIDTH);
			String x = xAtt != null ? xAtt.getValue() : "0";
			String y = yAtt != null ? yAtt.getValue() : "0";
			String height = heightAtt != null ? heightAtt.getValue() : "250";
			String width = widthAtt != null ? widthAtt.getValue() : "340";
			
			Element instrumentEl = el.getChild(XML_INSTR);
			if (instrumentEl != null) {
				makeAndInitInstr(instrumentEl);
			}
			
			Platform.runLater(() -> {
				Stage stage = getMyStage();
				if (stage != null) {
					stage.setHeight(Double.parseDouble(height));
					stage.setWidth(Double.parseDouble(width));
					double xDbl = Double.parseDouble(x);
					double yDbl = Double.parseDouble(y);
					if (xDbl < 0 || yDbl < 0) {
						xDbl = 0;
						yDbl = 0;
					} 
					
					stage.setX(xDbl);
					stage.setY(yDbl);
				}
			});
		}
	}
	
	/**
	 * Only records the symbol; a missing attribute keeps the previous value, which starts as "",
	 * meaning no symbol is pending.
	 */
	private void makeAndInitInstr(Element instrumentEl) {
		Attribute symbolAttr = instrumentEl.getAttribute(XML_SYMBOL);
		if (symbolAttr != null) {
			postLoadInstrSymbol = symbolAttr.getValue();
		}
	}
	
	@FXML
	private void buyLimitOrder() {
		// Opens an empty buy limit form with no price; nothing opens until an instrument is
		// selected.
		if (currentInstr != null) {
			SceneHelper.showOrderForm(currentInstr, OrderType.LIMIT, Side.BUY, null, getMainStage());
		}
	}

	@FXML
	private void sellLimitOrder() {
		// Opens an empty sell limit form with no price; nothing opens until an instrument is
		// selected.
		if (currentInstr != null) {
			SceneHelper.showOrderForm(currentInstr, OrderType.LIMIT, Side.SELL, null, getMainStage());
		}
	}
	
	/**
	 * Показ формы регистрации ордера по котировке
	 * 
	 * @param quote котировка
	 * @param sideFlg Side
	 */
	private void showOrderForm(QuoteHolderF quote, Side sideFlg) {
		// The row type decides the side: a bid row opens a sell, an ask row opens a buy, and only
		// a merged FRANKFURT row takes the requested side (BUY when none). Quantity comes from the
		// bid side when selling and from the ask side otherwise.
		if (quote == null) {
			return;
		}
        Side side;
        final QuoteHolder.Type typeSide = quote.getType();
        // если нет схлопывания, то операции покупка или продажа возможны
        if (typeSide == QuoteHolder.Type.BUY) {
            side = Side.SELL;
        } else if( typeSide == QuoteHolder.Type.SELL ) {
            side = Side.BUY;
        } else if (typeSide == QuoteHolder.Type.FRANKFURT){
            if (sideFlg != null) {
                side = sideFlg;
            } else{
                side = Side.BUY;
            }
        } else {
            side = Side.BUY;
        }

		// Checked before getCurrentOrderType, which dereferences currentInstr.
		if (currentInstr == null) {
			return;
		}
		
		OrderType type = getCurrentOrderType();
		
		// getCurrentOrderType returns only LIMIT, REPO or AUTO_REPO, so one of these cases always
		// runs; both repo types use the auto-repo form.
		switch (type) {
		case LIMIT:
			SceneHelper.showOrderForm(currentInstr, type, side,
					quote.getPrice(), side == Side.SELL ? quote.getQtyBID() :
						quote.getQtyASK(), 
					null, getMainStage());
			break;
		case REPO:
		case AUTO_REPO:
			SceneHelper.showAutoRepoOrderForm(currentInstr, type, side,
					quote.getPrice(), side == Side.SELL ? quote.getQtyBID() :
						quote.getQtyASK(),
					null, getMainStage());
			break;
		}
	}
	
	/**
	 * Показ формы регистрации ордера по лучшей цене
	 * 
	 * @param side сторона ордера
	 */
	private void showOrderForm(Side side) {
		// A buy takes the best offer's price and volume and a sell takes the best bid's; a missing
		// side leaves both price and quantity at 0.
		if (currentInstr == null) {
			return;
		}
		
		double price = 0;
		long qty = 0;
		
		if (side == Side.BUY) {
			if (currentInstr.hasBestSellPrice()) {
				price = currentInstr.getBestSellPrice();
				qty = currentInstr.getBestSellVolume();
			}
		} else {
			if (currentInstr.hasBestBuyPrice()) {
				price = currentInstr.getBestBuyPrice();
				qty = currentInstr.getBestBuyVolume();
			}			
		}
		OrderType type = getCurrentOrderType();
		
		switch (type) {
		case LIMIT:
			SceneHelper.showOrderForm(currentInstr, type, side,
					price, qty, null, getMainStage());
			break;
		case REPO:
		case AUTO_REPO:
			SceneHelper.showAutoRepoOrderForm(currentInstr, type, side,
					price, qty, null, getMainStage());
			break;
		}
		
	}

	/**
	 * У инструмента есть REPO или AUTO_REPO, то отдаём его
	 * иначе возвращаем LIMIT
	 * 
	 * @return OrderType
	 */
	private OrderType getCurrentOrderType() {
		// REPO takes priority over AUTO_REPO, so an instrument listing both gets REPO; with
		// neither, LIMIT is returned.
		OrderType type = OrderType.LIMIT;
		if (currentInstr.getOrderTypes().contains(OrderType.REPO)) {
			return OrderType.REPO;
		} else if (currentInstr.getOrderTypes().contains(OrderType.AUTO_REPO)) {
			return OrderType.AUTO_REPO;
		}
		return type;
	}
	
	/**
	 * Создание контекстного меню с продажей и покупкой
	 * выбранного объёма.
	 * 
	 * @return меню
	 */
	private ContextMenu makeContextMenu() {
		// Buy and sell start disabled and are enabled by the right-click handler for the clicked
		// row; they are stored in fields because that handler and onEvent change them.
		buyMenu = new MenuItem(buyMenuTitle);
		sellMenu = new MenuItem(sellMenuTitle);
		ctxMenu = new ContextMenu();
		buyMenu.setDisable(true);
		sellMenu.setDisable(true);
		// The forced side only matters for merged FRANKFURT rows; on other rows showOrderForm
		// derives the side from the row type.
		buyMenu.setOnAction(event -> {
		    QuoteHolderF quote = oldStyleQuotesTable.getSelectionModel().getSelectedItem();
		    showOrderForm(quote, Side.BUY);
		});

		sellMenu.setOnAction(event -> {
		    QuoteHolderF quote = oldStyleQuotesTable.getSelectionModel().getSelectedItem();
		    showOrderForm(quote, Side.SELL);
		});
		
		// For a merged FRANKFURT row, the active orders at that price are collected and shown in a
		// cancel form for the user to choose from. Any other row sends cancel requests at once
		// through cancelOrder.
		cancelOrder = new MenuItem(bundle.getString("menu.cancel-order"));
		cancelOrder.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent actionEvent) {
				QuoteHolderF quote = oldStyleQuotesTable.getSelectionModel().getSelectedItem();
				if(quote != null) {
                    if (quote.getType() == QuoteHolder.Type.FRANKFURT) {
                        List<OrderHolder> orders = storage.findAll(OrderHolder.class, new Predicate<OrderHolder>() {
                            @Override
                            public boolean matches(OrderHolder order) {
                                return (order.getInstr().equals(quote.getInstrSymbol())
                                    && order.getPrice().doubleValue() == quote.getPrice())
                                    && ((order.getStatus() == OrderStatus.NEW) || (order.getStatus() == OrderStatus.PARTIALLY_FILLED));
                            }
                        });
                        SceneHelper.showOrderCancelFormFrankfurt(currentInstr, orders);
                    } else {
                        cancelOrder(quote);
                    }
				}
			}
		});
		
		ctxMenu.setId("table-menu"); //$NON-NLS-1$
		ctxMenu.getItems().addAll(new MenuItem[] { buyMenu, sellMenu, cancelOrder });
		return ctxMenu;
	}
	
	/**
	 * Отмена ордеров выбранной строки котировок.
	 * 
	 * @param quote котировка
	 */
	private void cancelOrder(QuoteHolderF quote) {
		
		// Matches orders by symbol and exact price; each match that is NEW or PARTIALLY_FILLED
		// gets its own cancel request with a fresh reference from QuickFixClient and the order's
		// serial. The request is logged and sent through TradeClient. Orders in any other status
		// are skipped, and a null result sends nothing.
		List<OrderHolder> orders = storage.findAll(OrderHolder.class,
				new Predicate<OrderHolder>() {
			
					@Override
					public boolean matches(OrderHolder order) {
						return order.getInstr().equals(quote.getInstrSymbol())
								&& order.getPrice().doubleValue() == quote.getPrice();
					}
		});
		if (orders != null) {
		    for (OrderHolder order : orders) {
		        if ((order.getStatus() == OrderStatus.NEW) || (order.getStatus() == OrderStatus.PARTIALLY_FILLED)) {
		            // отправляем запрос на отмену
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
	}
	
	/**
	 * Создание клона окна.
	 */
	@FXML
	private void cloneMe() {
		// Opens another quotes window owned by the main stage with the same instrument, which may
		// be null; the new window shares the static Frankfurt flag with this one.
		SceneHelper.showQuotesForm(currentInstr, getMainStage());
	}
	
	/**
     * Класс реализующий модель таблицы котировок
     */
    private static class QuoteModel {
        public static final int DIGITS_AFTER_POINT = 2;
        /**
         * Raw quotes split by type; addQuote fills them and clearAll empties them.
         */
        private ObservableList<QuoteHolder> bidQuotes = FXCollections.observableArrayList();
        private ObservableList<QuoteHolder> askQuotes = FXCollections.observableArrayList();
        /**
         * The subset chosen by the depth rules, from which createData builds the rows.
         */
        private ObservableList<QuoteHolder> filteredData = FXCollections.observableArrayList();
        private ObservableList<QuoteHolderF> filteredDataNEW = FXCollections.observableArrayList();
        /**
         * The rows shown in the table; after getData, filteredDataNEW refers to this same list.
         */
        private ObservableList<QuoteHolderF> filteredDataPREP = FXCollections.observableArrayList();
        private final Comparator<QuoteHolder> comparator;
        /**
         * Dirty flag: addQuote sets it and update clears it after a rebuild.
         */
        private boolean updated = false;
        /**
         * Maximum quotes per side; 0 or less means show all quotes, and update forces it to 0 in
         * Frankfurt mode.
         */
        private int depth;

        private QuoteModel(Comparator<QuoteHolder> comparator, int depth) {
            this.comparator = comparator;
            this.depth = depth;
        }

        public void setDepth(int depth) {
            this.depth = depth;
        }

        /**
         * BUY quotes go to the bid list and every other type goes to the ask list.
         */
        public void addQuote(QuoteHolder q) {
            if (q.getType() == QuoteHolder.Type.BUY) {
                bidQuotes.add(q);
            } else {
                askQuotes.add(q);
            }
            updated = true;
        }
        
        /**
         * Удаление котировки с данной ценой
         *
         * @param price цена
         */
        public void removeQuote(double price) {
            // ищем котировку с запрашиваемой ценой
            QuoteHolder q = getQuote(price);
            // Removing a quote does not set the dirty flag, so update rebuilds rows only if
            // addQuote was called since the last rebuild.
            if (q != null) {
                if (bidQuotes.contains(q)) {
                    bidQuotes.remove(q);
                } else if (askQuotes.contains(q)) {
                    askQuotes.remove(q);
                }
            }
        }
        
        /**
         * Ищем котировку с ценой QuoteHolder.price
         * 
         * @param price цена
         * @return котировка (или null)
         */
        private QuoteHolder getQuote(double price) {
            // Linear search within DELTA, bids first, so a bid wins over an ask at the same price;
            // returns null when no quote matches.
            for (QuoteHolder q : bidQuotes) {
                if (Math.abs(q.getPrice() - price) < DELTA) {
                    return q;
                }
            }
            for (QuoteHolder q : askQuotes) {
                if (Math.abs(q.getPrice() - price) < DELTA) {
                    return q;
                }
            }
            return null;
        }
        
        /**
         * Returns a new list with asks first and then bids; changing it does not touch the model.
         */
        public List<QuoteHolder> getAllQuotes() {
            List<QuoteHolder> allQuotes = new ArrayList<>();
            allQuotes.addAll(askQuotes);
            allQuotes.addAll(bidQuotes);
            return allQuotes;
        }
        

        /**
         * Обновляет отображение
         * @return true, если были изменения (updated == true)
         */
        public boolean update() {
            // Steps in order: drop adjacent duplicates, sort both sides, select by depth into
            // filteredData, clear the row lists and rebuild them. In Frankfurt mode depth is
            // overwritten with 0 and stays 0 until setDepth is called again.
            if (updated) {

                removeSamePriceQuote();
                askQuotes.sort(comparator);
                bidQuotes.sort(comparator);
      
                filteredData.clear();
                
                if (isFrankfurt) {
                    depth = 0;
                }

                if (depth > 0) {
                   updateWithDepth();
                } else {
                   updateWithoutDepth();
                }
                // After getData both names point to the table's items list, so clearing and
                // refilling it here updates the visible rows in place.
                filteredDataNEW.clear();
                filteredDataPREP.clear();
                createData(filteredData);

                updated = false;
                return true;
            } else {
                return false;
            }
        }

        /**
         * Создание данных котировок
         * @param filteredData отфильтрованные данные
         */

        private void createData(ObservableList<QuoteHolder> filteredData) {
            // Sorts the selection and merges each quote with the one just before it when the
            // prices are equal. The merged row is typed FRANKFURT, with the SELL quote as its ask
            // side and the BUY quote as its bid side, and both sources are removed from the
            // single-row pass. E.g. asks 101 and 100 with bids 100 and 99 yield a merged 100 row
            // plus single rows at 101 and 99.
            QuoteHolder tempQt = null;
            List<QuoteHolder> delList  = new ArrayList<>();

            filteredData.sort(comparator);

            // для каждой котировки из filteredData проверяем есть ли у неё "пара"
            // с той же ценой, что у предыдущей котировки
            // если "пара" есть, то превращаем две строки в одну (с объёмами покупки и продажи)
            // если нет - оставляем
            for (QuoteHolder q : filteredData) {
                if (tempQt != null) {
                    if (q.getPrice() == tempQt.getPrice()) {

                        QuoteHolderF quotesForAdding =
                                        QuoteHolderF.quoteHolderFactory(q.getPrice(),
                                                        q.getType() == QuoteHolder.Type.SELL ? q : tempQt,
                                                        q.getType() == QuoteHolder.Type.BUY ? q : tempQt,
                                                        QuoteHolder.Type.FRANKFURT, q.getInstrSymbol(),
                                                        q.isMyOrder());

                        filteredDataPREP.add(quotesForAdding);
                        delList.add(q);
                        delList.add(tempQt);
                    }
                }
                tempQt = q;
            }

            // удаляем все "двойные" строки
            filteredData.removeAll(delList);

            // Добавляем все "одинарные" строки с учётом ранее добавленных Франкфуртовских
            // чтобы было всё отсортировано сначала создаём QuoteHolderF подставив null туда
            // где предложение или спрос отсутствует
            for (QuoteHolder q : filteredData) {
                // Each remaining quote becomes a row with null on the missing side and keeps its
                // own type, SELL or otherwise BUY.
                QuoteHolderF quotesForAdding =
                                QuoteHolderF.quoteHolderFactory(q.getPrice(),
                                                q.getType() == QuoteHolder.Type.SELL ? q : null,
                                                q.getType() == QuoteHolder.Type.BUY ? q : null,
                                                q.getType() == QuoteHolder.Type.SELL ? QuoteHolder.Type.SELL
                                                                : QuoteHolder.Type.BUY,
                                                q.getInstrSymbol(),
                                                q.isMyOrder());
                filteredDataPREP.add(quotesForAdding);
            }

            // A Comparator of QuoteHolder sorts QuoteHolderF rows, so QuoteHolderF is a
            // QuoteHolder subtype.
            filteredDataPREP.sort(comparator);
            // для удобства использования создаём два поля "склейки"
            ObservableList<QuoteHolderF> filteredDataNewBid = FXCollections.observableArrayList(filteredDataPREP);
            ObservableList<QuoteHolderF> filteredDataNewAsk = FXCollections.observableArrayList(filteredDataPREP);

            // проходку по ask запускаем в обратном порядке
            filteredDataNewAsk.sort(comparator.reversed());
            QuoteHolderF tempQtF = null;

            // бежим по всему массиву и проставляем нулевые значения
            // qtyASK
            // на значения из предыдущей строки (в данном случае со следующей строки по
            // реальному массиву)
            for (QuoteHolderF q : filteredDataNewAsk) {
                // Walking the reversed order, a row with ask quantity 0 takes the value of the row
                // visited just before it, so values carry forward, e.g. 5, 0, 0 becomes 5, 5, 5.
                if (tempQtF != null) {
                    if (q.getQtyASK() == 0) {
                        q.setQtyASK(tempQtF.getQtyASK());
                    }
                }
                tempQtF = q;
            }

            // проходку по bid запускаем в прямом порядке
            tempQtF = null;

            // бежим по всему массиву и проставляем нулевые значения
            // qtyBID
            // на значения из предыдущей строки
            for (QuoteHolderF q : filteredDataNewBid) {
                // Walking the forward order, a row with bid quantity 0 takes the previous row's
                // bid quantity, carrying values forward the same way as for asks.
                if (tempQtF != null) {
                    if (q.getQtyBID() == 0) {
                        q.setQtyBID(tempQtF.getQtyBID());
                    }
                }
                tempQtF = q;
            }
        }

        /**
         * Обновление таблицы с заданной глубиной стрима
         */
        private void updateWithDepth() {
            // добавляем последние depth котировок из askQuotes
            if (! askQuotes.isEmpty()) {
                // Takes the last depth asks from the end of the sorted list, e.g. 7 asks with
                // depth 5 give indices 6, 5, 4, 3, 2; their reversed order does not matter because
                // createData sorts again.
                int k = 0;
                int i = askQuotes.size() - 1;
                if (askQuotes.size() > depth) {
                    while (k < depth) {
                        filteredData.add(askQuotes.get(i));
                        k++;
                        i--;
                    }
                } else {
                    filteredData.addAll(askQuotes);
                }
            }

            // добавляем первые depth котировок из bidQuotes
            if (! bidQuotes.isEmpty()) {
                // Takes the first depth bids; with depth or fewer bids the whole list is added.
                if (bidQuotes.size() > depth) {
                    for (int i = 0; i < depth; i++) {
                        filteredData.add(bidQuotes.get(i));
                    }
                } else {
                    filteredData.addAll(bidQuotes);
                }
            }
        }
        
        /**
         * Обновление таблицы  без заданной глубины стрима
         */
        private void updateWithoutDepth() {
            // добавляем все котировки из askQuotes
            if (! askQuotes.isEmpty()) {
                // Depth 0 or Frankfurt mode: every quote on both sides goes into the selection.
                filteredData.addAll(askQuotes);
            }
            // добавляем все котировки из bidQuotes
            if (! bidQuotes.isEmpty()) {
                filteredData.addAll(bidQuotes);
            }
        }
        
        /**
         * Удаление из bidQuotes и  askQuotes котировок
         * имеющие одинаковую цену
         */
        private void removeSamePriceQuote() {
            // удаляем из bidQuotes и в askQuotes котировки
            // одинаакового значения
            // (если такие котировки есть)
            QuoteHolder tempQt = null;
            // Compares neighbours in the current list order, which at this point is still
            // insertion order, since update sorts after this call. Each quote priced the same as
            // its predecessor is collected, and removeAll(q) then drops every element equal to it.
            List<QuoteHolder> bidDelList  = new ArrayList<>();
            List<QuoteHolder> askDelList  = new ArrayList<>();

            for (QuoteHolder q : bidQuotes) {
                if (tempQt != null) {
                    if (q.getPrice() == tempQt.getPrice()) {
                        bidDelList.add(q);
                    }
                }
                tempQt = q;
            }
            for (QuoteHolder q : bidDelList) {
                bidQuotes.removeAll(q);
            }

            tempQt = null;
            for (QuoteHolder q : askQuotes) {
                if (tempQt != null) {
                    if (q.getPrice() == tempQt.getPrice()) {
                        askDelList.add(q);
                    }
                }
                tempQt = q;
            }
            for (QuoteHolder q : askDelList) {
                askQuotes.removeAll(q);
            }
        }

        /**
         * Points filteredDataNEW at the row list and returns that same object, so the table bound
         * to it sees every later in-place rebuild without another setItems call.
         */
        public ObservableList<QuoteHolderF> getData() {
            filteredDataNEW = filteredDataPREP;
            return filteredDataNEW;
        }

        /**
         * Определение максимального количества знаков цены
         * (цифры перед точкой плюс три) для всех котировок.
         * 
         * @return максимум количества цифр
         */
        public int getPriceMaxDigits() {
            // Counts the characters before the decimal point of Double.toString and adds 3, e.g.
            // 1234.5 gives "1234.5", index 4, so 7.
            int maxDigits = 0;
            for (QuoteHolder q : filteredData) {
                String strPrc = Double.toString(q.getPrice());
                int idx = strPrc.indexOf(".");
                int digits = (idx >= 0) ? idx : strPrc.length();
                digits += 3;
                if (digits > maxDigits) {
                    maxDigits = digits;
                }
                
            }
            return maxDigits;
        }

        public int getQtyMaxDigits() {
            int maxDigits = 0;
            for (QuoteHolder q : filteredData) {
                // Digit count of the decimal string of the quantity, e.g. 15000 gives 5.
                int digits = Long.toString(q.getQty()).length();
                if (digits > maxDigits) {
                    maxDigits = digits;
                }
                
            }
            return maxDigits;
        }

        public void clearAll() {
            // Empties every list but keeps depth and the dirty flag.
            filteredData.clear();
            bidQuotes.clear();
            askQuotes.clear();
            filteredDataNEW.clear();
            filteredDataPREP.clear();
        }
    }

}
