/*
 * Runs a single auto-repo order window in which the user picks an instrument, account, side, order
 * type, rate and quantity, sees the resulting collateral and repo volumes, and sends a
 * NewOrderSingle through TradeClient. Edits to the spinners, boxes and instrument flow into the
 * same chain: recalcCashQty, rebuildOrderReviewText, checkSubmitButton and a cleared confirmation
 * checkbox. The event bus feeds security lists, market data, execution reports, position reports
 * and session state into onEvent, which pushes UI changes onto the FX thread with
 * Platform.runLater. Submission is gated by statusGot and currentOrderRef, so that only one order
 * at a time awaits its ExecutionReport. Window position and the current symbol are saved to XML
 * and restored through deserialize and the next SecurityList.
 */
package kz.peldarix.next.gui.forms.orders;

import java.awt.Desktop;
import java.io.IOException;
import java.math.BigDecimal;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.util.Duration;

import kz.peldarix.fix.ExecType;
import kz.peldarix.fix.OrdRejReason;
import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.SecurityRequestResult;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.TimeInForce;
import kz.peldarix.fix.TradeCondition;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.fix.messages.MDIncRefresh;
import kz.peldarix.fix.messages.NewOrderSingle;
import kz.peldarix.fix.messages.PositionReport;
import kz.peldarix.fix.messages.SecurityList;
import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.gui.custom.autocomplete.AutoFillTextBox;
import kz.peldarix.next.gui.custom.spinner.NextSpinner;
import kz.peldarix.next.gui.forms.InstrumentInfo;
import kz.peldarix.next.gui.forms.SessionInfo;
import kz.peldarix.next.gui.forms.movement.WideningFormMovement;
import kz.peldarix.next.gui.forms.quotes.cell.QuoteCells;
import kz.peldarix.next.gui.forms.quotes.comparator.QuoteComparators;
import kz.peldarix.next.gui.helpers.TableUtil;
import kz.peldarix.next.gui.tables.HeaderHelper;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.gui.xml.XmlSerializer;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.FixUpdate;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.MMLiabilityHolder;
import kz.peldarix.next.model.domain.NextCalendarXml;
import kz.peldarix.next.model.domain.QuoteHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.model.storage.predicate.Predicate;
import kz.peldarix.next.utils.BondCalculator;
import kz.peldarix.next.utils.DateConverter;
import kz.peldarix.next.utils.FormatUtil;
import kz.peldarix.next.utils.StringConverterAdapter;

import org.apache.log4j.Logger;
import org.jdom2.Attribute;
import org.jdom2.Element;

/**
 * Serves both as the listener registered in the constructor and as the serializable window state;
 * JavaFX injects the FXML fields below before initialize runs.
 */
public class AutoRepoOrderFormController extends AbstractOrderFormController implements EventBus.Listener, XmlSerializable {
  private final static Logger log = Logger.getLogger(OrderFormController.class);

  /**
   * Each QuoteModel built in setInstrument receives one of these comparators to order its side of
   * the book.
   */
  public static final Comparator<QuoteHolder> BID_COMPARATOR = new QuoteComparators.BidComparator();
  public static final Comparator<QuoteHolder> ASK_COMPARATOR = new QuoteComparators.AskComparator();
  /**
   * Capacity argument passed to both QuoteModels whenever an instrument is set.
   */
  public static final int QUOTES_DEPTH = 4;
  /**
   * FIRST is the index used for default selections in the boxes, and FIRST + 1 is where the status
   * box is inserted in orderInfo.
   */
  public static final int FIRST = 0;
  public static final int SECOND = 1;
  public static final int INFO_WIDTH = 420;
  /**
   * Base window width; with one side pane open the window is ORDER_EXPAND_ONE_WIDTH and with both
   * open it is ORDER_EXPAND_TWO_WIDTH, as chosen by the two pane toggles.
   */
  public static final int ORDER_FRAME_WIDTH = 500;
  public static final int ORDER_EXPAND_ONE_WIDTH = 920;
  public static final int ORDER_EXPAND_TWO_WIDTH = 1340;
  public static final int REPO_PRECISION = 6;
  /**
   * Multiplier that turns the quantity spinner into an open volume, for example a quantity of 3
   * gives 3,000,000.
   */
  public static final int REPO_NOMINAL_TENGE = 1000000;
  /**
   * Fixed when the class loads and used as the day-count base of the repo rate in
   * recalcCollateralQty.
   */
  protected static final int DAYS_IN_YEAR = BondCalculator.getDaysInCurrentYear();

  /**
   * The side-panel controllers and panes are filled by initPanels from their own FXML, and a pane
   * stays null if its load throws.
   */
  private InstrumentInfo instrInfoController;
  private SessionInfo sessionInfoController;
  private Pane instrInfoPane = null;
  private Pane sessionInfoPane = null;
  @FXML
  private HBox mainPane;
  @FXML
  private HBox left;
  @FXML
  private HBox center;
  @FXML
  private VBox orderPane;
  @FXML
  private HBox right;
  @FXML
  private VBox orderReviewBack;

  @FXML
  private GridPane orderSettingsPanel;
  @FXML
  public TableView<QuoteHolder> bidQuotesTable;
  @FXML
  private TableColumn<QuoteHolder, Double> bidPriceColumn;
  @FXML
  private TableColumn bidQtyColumn;
  @FXML
  public TableView<QuoteHolder> askQuotesTable;
  @FXML
  private TableColumn<QuoteHolder, Double> askPriceColumn;
  @FXML
  private TableColumn<QuoteHolder, Long> askQtyColumn;
  @FXML
  private Label bestBuyQtyLabel;
  @FXML
  private Label bestBuyPriceLabel;
  @FXML
  private Label bestSellQtyLabel;
  @FXML
  private Label bestSellPriceLabel;

  @FXML
  private Button instrInfoBtn;
  @FXML
  private Button sessionInfoBtn;

  @FXML
  private ComboBox<AccountHolder> accBox;
  @FXML
  public ComboBox<OrderType> orderTypeBox;
  @FXML
  public ComboBox<Side> sideBox;
  @FXML
  public Label collateralLabel;

  @FXML
  public ComboBox collateral;
  @FXML
  public NextSpinner qtySpinner;
  @FXML
  public NextSpinner priceSpinner;
  @FXML
  private Label qtyLbl;
  @FXML
  private AutoFillTextBox<InstrHolder> instrBox;

  @FXML
  private VBox orderInfo;
  @FXML
  private TextFlow orderReviewText;
  @FXML
  private Text orderReviewHeader;
  @FXML
  private Text orderReviewSideSymbol;
  @FXML
  private Text orderReviewQty;
  @FXML
  private Text orderReviewQtyTxt;
  @FXML
  private Text orderReviewPrice;
  @FXML
  private Text orderReviewPriceTxt;
  @FXML
  private Text orderReviewTg;
  @FXML
  private HBox submitCheckBoxHbox;
  @FXML
  private CheckBox submitCheckBox;

  @FXML
  private VBox statusBox;
  @FXML
  private Text statusTextPanel;
  @FXML
  private Button statusBtn;

  @FXML
  private Button submitBtn;

  @FXML
  private GridPane askBestBut;
  @FXML
  private GridPane bidBestBut;
  @FXML
  private Button priceStepOne;
  @FXML
  private Button priceStepTen;
  @FXML
  public ComboBox<String> collateralBox;
  @FXML
  private Label orderDateExpire;
  @FXML
  private Label openVolValue;
  @FXML
  private Label closeVolValue;
  @FXML
  protected Label collateralQtyLabel;
  @FXML
  protected Label collateralPrcLabel;


  /**
   * Set by init and setInstrument; most handlers dereference it, so they rely on an instrument
   * having been chosen first.
   */
  public InstrHolder currentInstr;
  /**
   * Resolved from the collateral box by recalcCashQty; a BUY submit is sent only while this is
   * non-null.
   */
  private InstrHolder.UnderLyingInstr currentCollateralInstr;
  private static final String CNY_PATTERN = "CNYKZT";

  private ResourceBundle bundle;
  /**
   * lot and priceStep are set by setInstrument, defaulting to 1 and 0.01, and scale the quick-step
   * buttons.
   */
  private long lot;
  private double priceStep;
  /**
   * An empty string means nothing is pending; deserialize stores the saved symbol or "N/A", and
   * the SecurityList branch of onEvent consumes it and resets it to empty.
   */
  private String postLoadInstrSymbol = "";
  /**
   * Recreated for every instrument in setInstrument, so old quotes never mix with new ones.
   */
  private QuoteModel bidModel;
  private QuoteModel askModel;
  private final Storage storage = InMemoryStorageImpl.getInstance();
  /**
   * False while the instrument's trade condition is Stopped, and then checkSubmitButton keeps
   * submit disabled whatever the other fields hold.
   */
  private boolean turnedOn;
  private Double openPrice = 0.0;
  /**
   * Stays -1 until the first send; ExecutionReports whose ref differs from it are ignored by
   * onEvent.
   */
  private long currentOrderRef = -1;
  /**
   * True when no sent order is awaiting a reply; submit clears it and a matching ExecutionReport
   * sets it back.
   */
  private boolean statusGot = true;
  private static final String emptySymbol = "-";

  private static final String XML_NAME = "order_form_controller";
  private static final String XML_X = "x";
  private static final String XML_Y = "y";
  private static final String XML_INSTR_SYMBOL = "symbol";

  /**
   * Toggled inside the animation callbacks of the two pane buttons; each is read to choose start
   * and end widths for the other pane's animation.
   */
  private volatile boolean isOpenInstrInfoPane = false;
  private volatile boolean isOpenSessionPane = false;

  /**
   * Base address read from terminal configuration once at class load; showInstrOnSite appends the
   * symbol to it.
   */
  private static final String KASE_SITE = TerminalConfig.getInstance().get("kase-show-instr");

  /**
   * Registers with the event bus at construction; the removal shown in this class is in the
   * auto-close timeline of onEvent.
   */
  public AutoRepoOrderFormController() {
    super();
    EventBus eventBus = TradeClient.getInstance().getEventBus();
    eventBus.addListener(this);
  }

  /**
   * Called by FXMLLoader after injection; it wires tables, spinners, the account box and side
   * panels, then builds the first review text.
   */
  public void initialize(URL location, ResourceBundle bundle) {
    this.bundle = bundle;
    // Quantities are whole numbers, so the spinner shows no decimals.
    qtySpinner.setPrecision(0);

    HeaderHelper.makeHeadersInvisible(bidQuotesTable);
    bidQuotesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    bidQuotesTable.setPlaceholder(new Text());
    // Clicking a row in either quote table is handled by QuoteSelectHandler with the side that
    // table represents.
    bidQuotesTable.setOnMouseClicked(new QuoteSelectHandler(this, Side.BUY));
    TableUtil.installColumn(bidPriceColumn, "price", QuoteCells.PriceCell.class);
    bidPriceColumn.setId("right-bidPrice");
    TableUtil.installColumn(bidQtyColumn, "qty", QuoteCells.QtyCell.class);
    bidQtyColumn.setId("right-no-padding");

    HeaderHelper.makeHeadersInvisible(askQuotesTable);
    askQuotesTable.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
    askQuotesTable.setPlaceholder(new Text());
    askQuotesTable.setOnMouseClicked(new QuoteSelectHandler(this, Side.SELL));
    TableUtil.installColumn(askPriceColumn, "price", QuoteCells.PriceCell.class);
    askPriceColumn.setId("right-no-padding");
    TableUtil.installColumn(askQtyColumn, "qty", QuoteCells.QtyCell.class);
    askQtyColumn.setId("right-askQty");

    instrInfoBtn.setTooltip(new Tooltip(bundle.getString("tooltip.instrument_info")));
    sessionInfoBtn.setTooltip(new Tooltip(bundle.getString("tooltip.trade_session")));

    // Icon glyphs that updateInstrInfoButton and updateMMQuotesButton swap when the panes open and
    // close.
    instrInfoBtn.setText("\uf101");
    sessionInfoBtn.setText("\uf100");
    configPrcAndQtySpinners();
    initAccBox();
    // Submit starts disabled; only checkSubmitButton enables it.
    submitBtn.setDisable(true);
    // Without required confirmation the checkbox row is removed and the box is kept selected, so
    // the gate in checkSubmitButton is always open.
    if (!TerminalConfig.getInstance().isNeedOrderConfirm()) {
      orderReviewBack.getChildren().remove(submitCheckBoxHbox);
      submitCheckBox.setSelected(true);
    }
    // resetSubmitCheckBox clears the box after every edit; in no-confirm mode this listener
    // selects it again straight away, and in both modes it re-evaluates the submit button.
    submitCheckBox.selectedProperty().addListener((observableValue, oldValue, newValue) -> {
      if (!TerminalConfig.getInstance().isNeedOrderConfirm()) {
        submitCheckBox.setSelected(true);
      }
      checkSubmitButton();
    });
    // The side panels must be loaded here, before the first pane toggle adds them to the layout.
    initPanels(bundle);
    rebuildOrderReviewText();
    // Applied to the whole tree after everything is built, so only the chosen input controls
    // receive Tab focus.
    setTraversablePolicy(mainPane);
  }

  /**
   * Walks the node tree recursively; the instrument box, the confirmation checkbox, both spinner
   * fields and the submit button become focus-traversable and every other node is excluded.
   */
  public void setTraversablePolicy(Parent parent) {
    for (Node node : parent.getChildrenUnmodifiable()) {
      if (node.equals(instrBox) || node.equals(submitCheckBox) || node.equals(priceSpinner.getNumberField())
          || node.equals(qtySpinner.getNumberField()) || node.equals(submitBtn)) {
        node.setFocusTraversable(true);
      } else {
        node.setFocusTraversable(false);
      }
      if (node instanceof Parent) {
        setTraversablePolicy((Parent) node);
      }
    }
  }

  @Override
  public void init(final InstrHolder instr, final OrderType type, final Side side, final double price, final long qty, final String accName) {
    // Reloads the instrument list from storage before hasInstrument searches it.
    initInstrBox();
    // With no instrument given, only the display of the already current instrument is refreshed,
    // and the form is blocked.
    if (instr == null) {
      Platform.runLater(() -> {
        if (currentInstr != null) {
          if (currentInstr.hasSymbol()) {
            hideAccsIfCNY(currentInstr);
            setBlockForm(true);
            instrBox.setText(currentInstr.getSymbol());
            instrBox.hidePopup();
          }
        }
      });
    } else {
      // An instrument with no trade condition counts as tradable; only Stopped turns the form off.
      turnedOn = !instr.hasTradeCondition() ||
          instr.getTradeCondition() != TradeCondition.Stopped;
      currentInstr = instr;
      initPriceSpinner();

      // The deferred block runs setInstrument first; the type and side selections queued below run
      // after it and so override the defaults that setInstrument selects.
      Platform.runLater(() -> {
        hideAccsIfCNY(instr);
        setBlockForm(!TerminalConfig.isOnline());
        setInstrument(instr);
        boolean foundInstr = hasInstrument(instr.getSymbol());
        if (foundInstr) {
          if (instr.hasSymbol()) {
            instrBox.setText(instr.getSymbol());
            instrBox.hidePopup();
            // For a zero price on a non-swap instrument the last price is used when above 1e-7,
            // otherwise the last price before today; for example a price of 0 with last price 12.5
            // fills 12.5.
            if (price == 0.0 && !instr.isSwap()) {
              if (instr.hasLastPrc() && instr.getLastPx() > 1e-7) {
                priceSpinner.setNumber(BigDecimal.valueOf(instr.getLastPx()));
              } else if (instr.hasLDBTPriceSet()) {
                priceSpinner.setNumber(BigDecimal.valueOf(instr.getLastDealBeforeTodayPrice()));
              }
            } else {
              priceSpinner.setNumber(BigDecimal.valueOf(price));
            }
            // A zero quantity is replaced by the best bid volume when one is known.
            if (qty != 0) {
              qtySpinner.setNumber(BigDecimal.valueOf(qty));
            } else if (instr.hasBestBuyVol()) {
              qtySpinner.setNumber(BigDecimal.valueOf(instr.getBestBuyVolume()));
            }
            initCollateralBox(instr);
          }
        }
      });
    }
    if (type != null) {
      Platform.runLater(() -> {
        // getOrderTypeIndex returns -1 when the instrument does not offer this type, and then the
        // selection is left unchanged.
        int foundType = getOrderTypeIndex(type);
        if (foundType >= 0) {
          orderTypeBox.getSelectionModel().select(foundType);
        }
      });
    }
    // The account is matched by name against the current items, but selected later on the FX
    // thread; without a name, selection follows the instrument's market type.
    if (accName != null) {
      for (AccountHolder ac : accBox.getItems()) {
        if (ac.getName().equals(accName)) {
          Platform.runLater(() -> accBox.getSelectionModel().select(ac));
          break;
        }
      }
    } else {
      selectAccByMarketType();
    }

    if (side != null) {
      Platform.runLater(() -> sideBox.getSelectionModel().select(side));
    }
    // The price field receives focus after all the queued selections have run.
    Platform.runLater(priceSpinner::requestFocus);
    // Blocking is applied now and again inside the deferred instrument block, which follows the
    // same online state.
    setBlockForm(!TerminalConfig.isOnline());
  }

  /**
   * The price field holds a rate, so it carries a percent adorn and cannot go below zero.
   */
  private void initPriceSpinner() {
    priceSpinner.setAdorn("%");
    priceSpinner.setMinValue(BigDecimal.ZERO);
  }

  private void hideAccsIfCNY(InstrHolder instr) {
    removeAccs("");
  }

  /**
   * Keeps only accounts whose names start with the prefix; matches are collected first and removed
   * afterwards so the item list is not changed while it is being iterated.
   */
  private void removeAccs(String prefix) {
    List<AccountHolder> removeAccs = new ArrayList<>();
    for (AccountHolder acc : accBox.getItems()) {
      if (!acc.getName().startsWith(prefix)) {
        removeAccs.add(acc);
      }
    }
    for (AccountHolder acc : removeAccs) {
      accBox.getItems().remove(acc);
    }
  }

  /**
   * Linear search of the instrument box items by exact symbol.
   */
  private boolean hasInstrument(String symbol) {
    for (InstrHolder instr : instrBox.getItems()) {
      if (symbol.equals(instr.getSymbol())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Returns null both when the box has not been injected and when no item carries the symbol.
   */
  private InstrHolder getInstr(String symbol) {
    if (instrBox == null) {
      return null;
    }

    for (InstrHolder holder : instrBox.getItems()) {
      if (holder.getSymbol().equals(symbol)) {
        return holder;
      }
    }
    return null;
  }

  /**
   * Compares by identity and returns the item index, or -1 when the type is absent.
   */
  private int getOrderTypeIndex(OrderType typeToFind) {
    for (int i = 0; i < orderTypeBox.getItems().size(); i++) {
      OrderType type = orderTypeBox.getItems().get(i);
      if (typeToFind == type) {
        return i;
      }
    }
    return -1;
  }

  private void initPanels(ResourceBundle bundle) {
    initInstrInfoPanel(bundle);
    initSessInfoPanel(bundle);
  }

  private void initInstrInfoPanel(ResourceBundle bundle) {
    FXMLLoader fxmlLoader = new FXMLLoader(InstrumentInfo.class.getResource("/kz/peldarix/next/gui/forms/instrInfo.fxml"), bundle);
    try {
      instrInfoPane = fxmlLoader.load();
    } catch (IOException e) {
      e.printStackTrace();
    }
    instrInfoController = fxmlLoader.getController();
  }

  /**
   * The session controller gets its bundle here; the instrument-info controller gets its bundle
   * later in setInstrument.
   */
  private void initSessInfoPanel(ResourceBundle bundle) {
    FXMLLoader fxmlLoader = new FXMLLoader(SessionInfo.class.getResource("/kz/peldarix/next/gui/forms/sessionInfo.fxml"), bundle);
    try {
      sessionInfoPane = fxmlLoader.load();
    } catch (IOException e) {
      e.printStackTrace();
    }
    sessionInfoController = fxmlLoader.getController();
    sessionInfoController.setBundle(bundle);
  }

  /**
   * Clearing the confirmation after each edit means a changed order has to be confirmed again
   * before submit can be enabled.
   */
  private void resetSubmitCheckBox() {
    submitCheckBox.setSelected(false);
  }

  /**
   * Replaces the items with every InstrHolder in storage, and leaves them as they are when storage
   * returns null.
   */
  private void initInstrBox() {
    List<InstrHolder> instrs = storage.findAll(InstrHolder.class);
    if (instrs != null) {
      instrBox.getItems().clear();
      instrBox.getItems().addAll(instrs);
    }
    // Picking an entry in the popup list resets the whole form for that instrument on the FX
    // thread, rebuilding price settings, accounts and the collateral list.
    instrBox.getListView().getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
      if (newValue != null) {
        for (InstrHolder i : instrBox.getItems()) {
          if (newValue.equals(i)) {
            Platform.runLater(() -> {
              turnedOn = !i.hasTradeCondition() || i.getTradeCondition() != TradeCondition.Stopped;
              setInstrument(i);
              initPriceSpinner();
              initAccBox();
              hideAccsIfCNY(i);
              initCollateralBox(i);
            });
          }
        }
      }
    });
  }

  /**
   * Accounts come from storage and are shown by name; a null list leaves the current items
   * untouched.
   */
  private void initAccBox() {
    List<AccountHolder> accs = storage.findAll(AccountHolder.class);
    accBox.setConverter(new StringConverterAdapter<AccountHolder>() {
      @Override
      public String toString(AccountHolder accountHolder) {
        return accountHolder.getName();
      }
    });
    // Switching account clears the confirmation checkbox.
    accBox.valueProperty().addListener((observableValue, oldValue, newValue) -> {
      resetSubmitCheckBox();
    });

    if (accs != null) {
      accBox.getItems().setAll(accs);
      sortAccounts();
      selectAccByMarketType();
    }
  }

  /**
   * Fills the type box from the instrument; an empty list leaves the previous items in place.
   */
  private void initOrderTypeBox(InstrHolder instr) {
    List<OrderType> orderTypesList = instr.getOrderTypes();
    if (orderTypesList.size() > 0) {
      orderTypeBox.getItems().setAll(orderTypesList);
      orderTypeBox.setConverter(new StringConverterAdapter<OrderType>() {
        @Override
        public String toString(OrderType type) {
          // The bundle key is built from the lower-cased type name, for example LIMIT gives
          // "title.limitOrder".
          return bundle.getString(String.format("title.%sOrder", type.name().toLowerCase()));
        }
      });
      orderTypeBox.valueProperty().addListener(new ChangeListener<OrderType>() {
        @Override
        public void changed(ObservableValue val, OrderType oldType, OrderType newType) {
          OrderType type = orderTypeBox.getSelectionModel().getSelectedItem();
          // A market order has no price, so the price field is emptied and disabled together with
          // both step buttons.
          if (type == OrderType.MARKET) {
            priceSpinner.setDisable(true);
            priceSpinner.setText("");
            priceStepOne.setDisable(true);
            priceStepTen.setDisable(true);
            qtyLbl.setText(bundle.getString("label.qty"));
          } else {
            priceSpinner.setDisable(false);
            qtyLbl.setText(bundle.getString("label.qty"));
          }
          checkSubmitButton();
          resetSubmitCheckBox();
          rebuildOrderReviewText();
        }
      });
    }
  }

  /**
   * Fills the side box from the instrument's comma-separated side list and colours the form for
   * each selected side.
   */
  private void initSideBox(InstrHolder instr) {
    List<Side> orderSidesList = parseOrderSides(instr);
    sideBox.getItems().setAll(orderSidesList);
    sideBox.setConverter(new StringConverterAdapter<Side>() {
      @Override
      public String toString(Side side) {
        // The key is built from the lower-cased side name, for example BUY gives "label.side.buy".
        return bundle.getString("label.side." + side.name().toLowerCase());
      }
    });

    sideBox.valueProperty().addListener(new ChangeListener<Side>() {
      @Override
      public void changed(ObservableValue val, Side oldSide, Side newSide) {
        // Refilling the box for another instrument clears the side; setInstrument selects one
        // right after.
        if (newSide == null) {
          return;
        }
        // The submit caption uses the same naming, for example "button.sell" for SELL.
        submitBtn.setText(bundle.getString("button." + newSide.name().toLowerCase()));
        // For a market BUY the price field shows the best offer; for a market SELL it shows the
        // best bid.
        if (newSide == Side.BUY) {
          if (orderTypeBox.getSelectionModel().getSelectedItem() == OrderType.MARKET && currentInstr.hasBestSellPrice()) {
            priceSpinner.setNumber(BigDecimal.valueOf(currentInstr.getBestSellPrice()));
          }

          sideBox.setId("green-light");
          submitBtn.setId("green");
          statusBtn.setId("green");
        } else {
          if (orderTypeBox.getSelectionModel().getSelectedItem() == OrderType.MARKET && currentInstr.hasBestBuyPrice()) {
            priceSpinner.setNumber(BigDecimal.valueOf(currentInstr.getBestBuyPrice()));
          }

          submitBtn.setId("red");
          sideBox.setId("red-light");
          statusBtn.setId("red");
        }
        checkSubmitButton();
        resetSubmitCheckBox();
        rebuildOrderReviewText();
      }
    });
  }

  /**
   * Splits the instrument's side string on commas and converts each part by name, for example
   * "BUY,SELL" gives [BUY, SELL]; a null string gives an empty list.
   */
  private List<Side> parseOrderSides(InstrHolder instr) {
    String sides = instr.getOrderSides();
    List<Side> orderSidesList = new ArrayList<>();
    if (sides != null) {
      String[] orderTypesStr = sides.split(",");
      for (String typeStr : orderTypesStr) {
        Side side = Side.valueOf(typeStr);
        if (side != null) {
          orderSidesList.add(side);
        }
      }
    }
    return orderSidesList;
  }

  private void configPrcAndQtySpinners() {
    configPriceSpinner();
    configQtySpinner();
  }

  /**
   * Quantity edits clamp negatives to zero and then rerun the volume, review and submit chain on
   * the FX thread.
   */
  private void configQtySpinner() {
    qtySpinner.setCorrectionByPressKeys(true);
    qtySpinner.addListener((observableValue, oldVal, newVal) -> {
      // longValue drops any fraction, so 2.7 is read as 2; a value such as -5 is reset to 0.
      Long val = qtySpinner.getNumber().longValue();
      if (val < 0.0) {
        qtySpinner.setNumber(BigDecimal.ZERO);
      }
      Platform.runLater(() -> {
        recalcCashQty();
        rebuildOrderReviewText();
        checkSubmitButton();
        resetSubmitCheckBox();
      });
    });
  }

  /**
   * Each step button moves the price by ten instrument price steps, priceStepOne up and
   * priceStepTen down; with a step of 0.01 that is 0.1 per click.
   */
  private void configPriceStepButtons(InstrHolder instr) {
    priceStepOne.setOnAction((actionEvent) -> {
      if (instr != null) {
        priceSpinner.setNumber(priceSpinner.getNumber().add(new BigDecimal(instr.getPriceStep() * 10.0)));
      }
    });
    priceStepTen.setOnAction((actionEvent) -> {
      if (instr != null) {
        priceSpinner.setNumber(priceSpinner.getNumber().subtract(new BigDecimal(instr.getPriceStep() * 10.0)));
      }
    });
  }

  /**
   * Arrow-key correction is off for the price, and every key press is handled after the field's
   * text has changed.
   */
  private void configPriceSpinner() {
    priceSpinner.setCorrectionByPressKeys(false);
    priceSpinner.getNumberField().addEventFilter(KeyEvent.KEY_PRESSED, keyEvent -> Platform.runLater(() -> {
      String valStr = priceSpinner.getNumberField().getText();
      // A comma decimal separator is accepted, so "5,25" parses as 5.25; text that cannot be
      // parsed leaves the value at 0.
      valStr = valStr.replaceAll(",", ".");
      double val = 0;
      try {
        val = Double.parseDouble(valStr);
      } catch (NumberFormatException ignored) {
      }
      // The deviation limit is chosen in order: last-deal limit when present, then a non-zero
      // market-price limit, then a non-zero average-price limit.
      double limit = 0;
      if (currentInstr.hasDevLimLastDealPrc()) {
        limit = currentInstr.getDevLimitLastDealPrc();
      } else if (currentInstr.hasDevLimMarketPrc() && currentInstr.getDevLimitMarketPrc() != 0) {
        limit = currentInstr.getDevLimitMarketPrc();
      } else if (currentInstr.hasDevLimAvgPrc() && currentInstr.getDevLimitAvgPrc() != 0) {
        limit = currentInstr.getDevLimitAvgPrc();
      }
    }));
    // Price edits clamp negatives to zero and then, on the FX thread, recompute volumes, the
    // review text and the submit state, and clear the confirmation.
    priceSpinner.addListener((observableValue, oldValue, newValue) -> Platform.runLater(() -> {
      Double val = priceSpinner.getNumber().doubleValue();
      if (val < 0.0) {
        priceSpinner.setNumber(BigDecimal.ZERO);
      }
      recalcCashQty();
      rebuildOrderReviewText();
      checkSubmitButton();
      resetSubmitCheckBox();
    }));
  }

  /**
   * Returns the absolute deviation of price from the reference price as a percentage, where the
   * reference is the last price or else the last price before today; for a reference of 10 and a
   * price of 9 the result is 10.
   */
  private double computeDevPricePerc(double price) {
    double lastPrc = 0.0;
    if (currentInstr.hasLastPrc() && currentInstr.getLastPx() != 0.0) {
      lastPrc = currentInstr.getLastPx();
    } else if (currentInstr.hasLastDealsBeforeTodayTime() && currentInstr.getLastDealBeforeTodayPrice() != 0.0) {
      lastPrc = currentInstr.getLastDealBeforeTodayPrice();
    }
    return Math.abs(((lastPrc - price) * 100.0) / (lastPrc));
  }

  private void initInstrType(InstrHolder instr) {
  }

  /**
   * Lists the instrument's underlying symbols in sorted order and selects the first.
   */
  private void initCollateralBox(InstrHolder instr) {
    List<InstrHolder.UnderLyingInstr> collats = instr.getUnderlyingInstrs();
    // Sorts the list returned by the instrument by symbol, for example KZAP before KZTO.
    Collections.sort(collats, (o1, o2) -> o1.getSymbol().compareTo(o2.getSymbol()));
    collateralBox.getItems().clear();
    for (InstrHolder.UnderLyingInstr underInstr: collats) {
      collateralBox.getItems().add(underInstr.getSymbol());
    }
    // The first entry is selected before the listener is attached, so the explicit recalcCashQty
    // call below is what computes the initial volumes.
    collateralBox.getSelectionModel().selectFirst();
    collateralBox.valueProperty().addListener((observableValue, oldValue, newValue) -> {
      recalcCashQty();
    });
    recalcCashQty();
  }

  /**
   * Looks up the underlying whose symbol matches the collateral box selection. If none matches,
   * for example when nothing is selected, currentCollateralInstr becomes null and the volumes are
   * left as they are.
   */
  private void recalcCashQty() {
    String collatName = collateralBox.getSelectionModel().getSelectedItem();
    currentCollateralInstr = currentInstr.getUnderlyingInstrs()
        .stream()
        .filter(i -> i.getSymbol().equals(collatName))
        .findFirst()
        .orElse(null);
    recalcCollateralQty(currentInstr, currentCollateralInstr);
  }

  /**
   * Computes the repo horizon, expiry date, open and close volumes and collateral quantity, and
   * writes them to the labels; it does nothing without a collateral instrument.
   */
  private void recalcCollateralQty(InstrHolder instr, InstrHolder.UnderLyingInstr collateralInstr) {
    if (collateralInstr == null) {
      return;
    }
    NextCalendarXml calendar = NextCalendarXml.getInstance();
    // A repurchase term of 0 is treated as 1 before the calendar converts it to a number of days.
    int daysToClose = calendar.getRepoDaysLength(instr.getRepurchaseTerm() != 0 ? instr.getRepurchaseTerm() : 1);
    LocalDate expiredDate = LocalDate.now().plus(daysToClose, ChronoUnit.DAYS);
    double marketPrice = FormatUtil.round(collateralInstr.getMarketPrice(), 4);
    double qty = qtySpinner.getNumber().doubleValue();
    double pledgeQty = 0.0;
    // The price field is an annual percent rate; at 10 % over 7 days with DAYS_IN_YEAR 365 this
    // gives 10 * 7 / 36500 ≈ 0.0019178.
    double tax = priceSpinner.getNumber().doubleValue() * daysToClose / (DAYS_IN_YEAR * 100);
    double openVolume;
    double closeVolume;
    // BUY pledges whole collateral units: a quantity of 2 at market price 1000.5 needs
    // ceil(2,000,000 / 1000.5) = 2000 units, so open is 2,001,000 and close is 2000 * 1002.4188 =
    // 2,004,837.6 with the rate above.
    if (sideBox.getSelectionModel().getSelectedItem() == Side.BUY) {
      openVolume = qty * REPO_NOMINAL_TENGE;
      pledgeQty = Math.ceil(openVolume / marketPrice);
      openVolume = pledgeQty * marketPrice;
      closeVolume = pledgeQty * FormatUtil.round(marketPrice * (1 + tax), 4);
    } else {
      openVolume = qty * REPO_NOMINAL_TENGE;
      closeVolume = openVolume;
    }
    // submit later parses this label text back to set the order's expire date, so it must have
    // been filled first.
    orderDateExpire.setText(FormatUtil.format(expiredDate));
    openVolValue.setText(FormatUtil.format(openVolume, 2));
    closeVolValue.setText(FormatUtil.format(closeVolume, 2));
    collateralPrcLabel.setText(FormatUtil.format(collateralInstr.getMarketPrice(), 4));
    collateralQtyLabel.setText(FormatUtil.format(pledgeQty, 0));
  }

  /**
   * Fills the form to hit the best offer: BUY, best sell price and volume. Does
   * nothing when no positive offer exists.
   */
  @FXML
  private void bestBuy() {
    if (currentInstr == null) {
      return;
    }
    if (currentInstr.getBestSellPrice() <= 0.0) {
      return;
    }

    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        double price = currentInstr.getBestSellPrice();
        long qty = currentInstr.getBestSellVolume();
        sideBox.getSelectionModel().select(Side.BUY);
        priceSpinner.setNumber(BigDecimal.valueOf(price));
        qtySpinner.setNumber(new BigDecimal(qty));
      }
    });
  }

  /**
   * Mirrors bestBuy against the best bid, selecting SELL.
   */
  @FXML
  private void bestSell() {
    if (currentInstr == null) {
      return;
    }
    if (currentInstr.getBestBuyPrice() <= 0.0) {
      return;
    }

    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        sideBox.getSelectionModel().select(Side.SELL);
        priceSpinner.setNumber(BigDecimal.valueOf(currentInstr.getBestBuyPrice()));
        long qty = currentInstr.getBestBuyVolume();
        qtySpinner.setNumber(new BigDecimal(qty));
        resetSubmitCheckBox();
      }
    });
  }

  /**
   * The quantity quick buttons add or subtract multiples of the lot, for example with a lot of 10
   * this one adds 100.
   */
  @FXML
  private void add10qty() {
    qtySpinner.setNumber(qtySpinner.getNumber().add(BigDecimal.valueOf(lot * 10)));
    resetSubmitCheckBox();
  }

  @FXML
  private void minus10qty() {
    qtySpinner.setNumber(qtySpinner.getNumber().subtract(BigDecimal.valueOf(lot * 10)));
    resetSubmitCheckBox();
  }

  /**
   * The price quick buttons move by ten price steps, for example 0.1 with the default step of
   * 0.01.
   */
  @FXML
  private void add10prc() {
    priceSpinner.setNumber(priceSpinner.getNumber().add(BigDecimal.valueOf(priceStep * 10.0)));
    resetSubmitCheckBox();
  }

  @FXML
  private void minus10prc() {
    priceSpinner.setNumber(priceSpinner.getNumber().subtract(BigDecimal.valueOf(priceStep * 10.0)));
    resetSubmitCheckBox();
  }

  /**
   * Adds a hundred lots; add1000 below adds a thousand.
   */
  @FXML
  private void add100() {
    qtySpinner.setNumber(qtySpinner.getNumber().add(BigDecimal.valueOf(lot * 100)));
    resetSubmitCheckBox();
  }

  @FXML
  private void add1000() {
    qtySpinner.setNumber(qtySpinner.getNumber().add(BigDecimal.valueOf(lot * 1000)));
    resetSubmitCheckBox();
  }

  @Override
  public void onEvent(String event, Object data) {
    switch (event) {
      case "FIX_EVENT": {
        if (data instanceof FixUpdate) {
          FixUpdate fUpdate = (FixUpdate) data;
          if (fUpdate.getMessage() instanceof SecurityList) {
            SecurityList list = (SecurityList) fUpdate.getMessage();
            if (list.getSecRequestResult() == SecurityRequestResult.VALID_REQUEST) {
              Collection<InstrHolder> newInstrs = (Collection<InstrHolder>) fUpdate.getObject();
              for (InstrHolder newInstr : newInstrs) {
                // Only acts while deserialize has left a symbol pending.
                if (!"".equals(postLoadInstrSymbol)) {
                  if (postLoadInstrSymbol.equals(newInstr.getSymbol())) {
                    // When the restored symbol arrives, the list is extended and the form is
                    // opened for it as a LIMIT order.
                    Platform.runLater(() -> {
                      instrBox.getItems().addAll(newInstrs);
                      init(newInstr, OrderType.LIMIT, null, 0.0, 0, null);
                    });
                    // The pending symbol is cleared at once, so later instruments in the same list
                    // do not reopen the form.
                    postLoadInstrSymbol = "";
                    continue;
                  }
                  // "N/A" means the saved window had no symbol; the new instruments are only added
                  // to the list.
                  if (postLoadInstrSymbol.equals("N/A")) { // not found
                    Platform.runLater(() -> instrBox.getItems().addAll(newInstrs));
                    postLoadInstrSymbol = "";
                  }
                }
              }
            }
            break;
          }
          // Market data updates the matching list entry directly, while the current instrument is
          // updated and its quote tables redrawn on the FX thread.
          if (fUpdate.getMessage() instanceof MDIncRefresh) {
            Collection<InstrHolder> newInstrs = (Collection<InstrHolder>) fUpdate.getObject();
            for (InstrHolder newInstr : newInstrs) {
              InstrHolder instrHolder = getInstr(newInstr.getSymbol());
              if (instrHolder != null) {
                instrHolder.updateMarketData(newInstr);
              }

              if (currentInstr != null) {
                if (currentInstr.equals(newInstr)) {
                  Platform.runLater(() -> {
                    currentInstr.updateMarketData(newInstr);
                    updateQuoteTables(currentInstr);
                  });
                }
              }
            }
            break;
          }
          if (fUpdate.getMessage() instanceof ExecutionReport) {
            ExecutionReport report = (ExecutionReport) fUpdate.getMessage();
            String text = null;
            // Only reports carrying currentOrderRef are shown: non-rejected status reports give a
            // status message, and rejections give the reason message.
            if (report.getExecType() == ExecType.ORDER_STATUS && currentOrderRef == report.getRef()
                && report.getOrderStatus() != OrderStatus.REJECTED) {
              OrderStatus status = report.getOrderStatus();
              // The key uses the lower-cased status name, for example
              // "message.order-status.filled".
              text = bundle.getString("message.order-status." + status.name().toLowerCase());
              statusTextPanel.setStyle("-fx-fill: #114713");
              statusGot = true;
            } else if (report.getOrderStatus() == OrderStatus.REJECTED && currentOrderRef == report.getRef()) {
              OrdRejReason reason = report.getOrdRejReason();
              // Reject reasons use the enum name as it stands in the key.
              text = bundle.getString("message.order-reject." + reason.name());
              statusTextPanel.setStyle("-fx-fill: #611d0d");
              // Either outcome frees submit for the next order.
              statusGot = true;
            }
            if (text != null) {
              final String finalText = text;
              Platform.runLater(() -> {
                // The review panel is swapped for the status box at position FIRST + 1, and the
                // box is added only once.
                orderInfo.getChildren().remove(orderReviewBack);
                if (!orderInfo.getChildren().contains(statusBox)) {
                  orderInfo.getChildren().add(FIRST + 1, statusBox);
                }
                statusTextPanel.setText(finalText);
              });
              // With auto-close on, the window closes one second later and is detached from the
              // event bus and from the serializer queue.
              if (TerminalConfig.getInstance().autoCloseOrderForm()) {
                final AutoRepoOrderFormController controller = this;
                Timeline timeline = new Timeline(
                    new KeyFrame(Duration.seconds(1), actionEvent -> {
                          getMyStage().close();
                          TradeClient.getInstance().getEventBus().removeListener(controller);
                          XmlSerializer.getInstance().removeFromSerializeQueue(controller);
                        }
                    )
                );
                timeline.setCycleCount(1);
                timeline.play();
              }
            }
            break;
          }
          if (fUpdate.getMessage() instanceof PositionReport) {
            Platform.runLater(() -> {
              PositionReport report = (PositionReport) fUpdate.getMessage();
              String name = report.getAccount();
              // Position reports with a blank or "N/A" account name are ignored.
              if (name != null && !"".equals(name.trim()) && !"N/A".equals(name.trim())) {
                AccountHolder acc = (AccountHolder) fUpdate.getObject();
                addOrUpdateAccList(acc);
              }
            });
          }
        }
        break;
      }
      case "FIX_SESSION_EVENT": {
        Platform.runLater(new Runnable() {
          @Override
          public void run() {
            // Session data arrives as a string; login unblocks the form and logout blocks it, each
            // with a status message.
            if ("LOGGED_IN".equals(data)) {
              setBlockForm(false);
              String text = bundle.getString("message.terminal-online");
              statusTextPanel.setText(text);
            } else if ("LOGGED_OUT".equals(data)) {
              setBlockForm(true);
              String text = bundle.getString("message.terminal-offline");
              statusTextPanel.setText(text);
            }
          }
        });
      }
    }
  }

  /**
   * The submit button is not part of the block list; its state comes only from checkSubmitButton.
   */
  private void setBlockForm(boolean block) {
    sessionInfoBtn.setDisable(block);
    instrInfoBtn.setDisable(block);
    orderTypeBox.setDisable(block);
    accBox.setDisable(block);
    qtySpinner.setDisable(block);
    priceSpinner.setDisable(block);
    sideBox.setDisable(block);
    qtySpinner.setDisable(block);
    submitCheckBox.setDisable(block);
  }

  /**
   * Does nothing before FXML injection; otherwise adds unknown account names under the currency
   * rule below and updates known ones in place.
   */
  private void addOrUpdateAccList(AccountHolder acc) {
    if (accBox == null) return;
    Platform.runLater(() -> {
      AccountHolder foundAcc = null;
      for (AccountHolder ac : accBox.getItems()) {
        if (ac.getName().equals(acc.getName())) {
          foundAcc = ac;
          break;
        }
      }
      // Known accounts are updated in place, which keeps the current selection and list position.
      if (foundAcc == null) {
        if (currentInstr != null && !currentInstr.getSymbol().startsWith(CNY_PATTERN)) { // если не валюта - разрешаем все акки
          addAcc(acc);
        } else if (acc.getName().startsWith("Y_")) {
          addAcc(acc);
        }
      } else {
        foundAcc.update(acc);
      }
    });
  }

  /**
   * Re-sorting and reselecting after an add can change the selected account to a market-type
   * match.
   */
  private void addAcc(AccountHolder acc) {
    accBox.getItems().add(acc);
    sortAccounts();
    selectAccByMarketType();
  }

  /**
   * Fills the price with the last price when one is flagged, otherwise with the last price before
   * today.
   */
  private void setDefaulrOrderValues() {
    if (currentInstr.hasLastPrc()) {
      priceSpinner.setNumber(BigDecimal.valueOf(currentInstr.getLastPx()));

    } else {
      priceSpinner.setNumber(BigDecimal.valueOf(currentInstr.getLastDealBeforeTodayPrice()));
      currentInstr.getLastDealBeforeTodayPrice();
    }
  }

  /**
   * Allows only one order awaiting a reply at a time. statusGot is cleared here and set back to
   * true by an ExecutionReport carrying currentOrderRef, or when no order is sent.
   */
  @FXML
  private void submit() {
    if (!statusGot) {
      Platform.runLater(() -> statusTextPanel.setText("Заявка не может быть подана, ожидается ответ от заявки"));
      return;
    } else {
      statusGot = false;
    }
    // statusGot is restored before throwing, so a later submit is not left blocked.
    if (currentInstr == null) {
      statusGot = true;
      throw new IllegalStateException("instr is null");
    }
    String symbol = currentInstr.getSymbol();
    Side side = sideBox.getSelectionModel().getSelectedItem();
    // The order quantity is the spinner value truncated to a whole number.
    Long qty = qtySpinner.getNumber().longValue();
    OrderType type = orderTypeBox.getSelectionModel().getSelectedItem();
    Double price = 0.0;
    // Market orders are sent with price 0.0 whatever the price field holds.
    if (type != OrderType.MARKET) {
      price = priceSpinner.getNumber().doubleValue();
    }
    AccountHolder acc = accBox.getSelectionModel().getSelectedItem();
    if (acc != null && (side != Side.BUY || currentCollateralInstr != null)) {
      // The new ref is stored before sending so that onEvent can match the reply.
      long currRef = QuickFixClient.nextRef();
      currentOrderRef = currRef;
      NewOrderSingle order = new NewOrderSingle()
              .setRef(currRef)
              .setSymbol(symbol)
              .setAccount(acc.getName())
              .setOrderType(convert(type))
              .setPrice(price)
              .setQty(qty)
              .setSide(side)
              .setTimeInForce(TimeInForce.AT_THE_CLOSE);
      // Only BUY orders carry the collateral symbol as an underlying group, so a BUY goes out only
      // once recalcCashQty has resolved currentCollateralInstr.
      if (side == Side.BUY) {
        order.addGroupRef(new NewOrderSingle.NoUnderlyings().setUnderlyingSymbol(currentCollateralInstr.getSymbol()));
      }
      // The expiry comes from the date recalcCollateralQty wrote into orderDateExpire, parsed and
      // converted to local time.
      Date d = DateConverter.toLocal(FormatUtil.parseDate(orderDateExpire.getText()));
      order.setExpireDate(d);
      // Instruments listed among market-maker liabilities send the order flagged as market-maker.
      if (hasMMLiability(currentInstr)) {
        order.setMarketMakerType(true);
      }
      StringBuilder str = new StringBuilder();
      str.append("\nSending ").append(type.name()).append(" order:\n");
      str.append("\tref: ").append(currRef).append("\n");
      str.append("\tinstr: ").append(currentInstr.getSymbol()).append("\n");
      str.append("\tacc: ").append(acc.getName()).append("\n");
      str.append("\tside: ").append(side).append("\n");
      str.append("\tprice: ").append(price).append("\n");
      str.append("\tqty: ").append(qty).append("\n");
      log.info(str);
      TradeClient.getInstance().sendMessage(order);
      statusGot = false;
      // Clearing the confirmation makes the user confirm again before the next order.
      submitCheckBox.selectedProperty().setValue(false);
    } else {
      // Nothing was sent, so no reply is awaited.
      statusGot = true;
    }
  }

  /**
   * True when storage holds a market-maker liability whose instrument symbol equals this
   * instrument's symbol.
   */
  private boolean hasMMLiability(InstrHolder instrHolder) {
    MMLiabilityHolder liability = storage.findFirst(MMLiabilityHolder.class, new Predicate<MMLiabilityHolder>() {
      @Override
      public boolean matches(MMLiabilityHolder mmLiabilityHolder) {
        return mmLiabilityHolder.getInstrSymbol().equals(instrHolder.getSymbol());
      }
    });
    return liability != null;
  }

  /**
   * Selects the first account whose market type equals the instrument's; when none matches, or no
   * instrument is set, index FIRST is selected.
   */
  private void selectAccByMarketType() {
    List<AccountHolder> accList = accBox.getItems();
    if (accList != null && currentInstr != null) {
      for (AccountHolder acc : accList) {
        log.info("MARKET_TYPE: " + currentInstr.getMarketType() + " " + acc.getMarketType());
        if (currentInstr.hasMarketType() && acc.hasMarketType()) {
          if (acc.getMarketType().equals(currentInstr.getMarketType())) {
            accBox.getSelectionModel().select(acc);
            return;
          }
        }
      }
    }
    accBox.getSelectionModel().select(FIRST);
  }

  /**
   * Switches the whole form to an instrument: title, side panels, precision, lot, step, quote
   * models, default price and zero quantity, then rebuilt type and side boxes with their first
   * items selected.
   */
  private void setInstrument(final InstrHolder instr) {
    if (instr == null) {
      return;
    }
    currentInstr = instr;
    if (instr.hasFullName()) {
      getMyStage().setTitle(instr.getFullName());
    }
    if (instrInfoController != null) {
      instrInfoController.setInstrument(instr);
      instrInfoController.setBundle(bundle);
      sessionInfoController.setInstrument(instr);
    }
    // Precision defaults to 2 unless the instrument gives a positive one.
    int pricePrecision = 2;
    if (currentInstr.hasPricePrecision() && currentInstr.getPricePrecision() > 0) {
      pricePrecision = currentInstr.getPricePrecision();
    }
    priceSpinner.setPrecision(pricePrecision);
    if (instr.hasLot()) {
      lot = instr.getLot();
    } else {
      lot = 1;
    }
    if (instr.hasPriceStep() && instr.getPriceStep() != 0.0) {
      priceStep = instr.getPriceStep();
    } else {
      priceStep = 0.01;
    }
    clearBestPriceBtns();

    bidModel = new QuoteModel(QUOTES_DEPTH, BID_COMPARATOR);
    askModel = new QuoteModel(QUOTES_DEPTH, ASK_COMPARATOR);
    updateQuoteTables(instr);
    qtySpinner.setStep(new BigDecimal(instr.getLot()));

    priceSpinner.setStep(BigDecimal.valueOf(priceStep));
    double price = 0;
    // The field text is cleared first, so the price set below replaces any stale text.
    priceSpinner.getNumberField().clear();
    // The default price is the non-zero last price, else the last price before today, else 0.
    if (currentInstr.hasLastPrc() && currentInstr.getLastPx() != 0.0) {
      price = currentInstr.getLastPx();
    } else if (currentInstr.hasLDBTPriceSet()) {
      price = currentInstr.getLastDealBeforeTodayPrice();
    }
    priceSpinner.setNumber(new BigDecimal(price));
    qtySpinner.setNumber(new BigDecimal(0));
    initOrderTypeBox(currentInstr);
    initSideBox(currentInstr);
    initInstrType(currentInstr);
    selectAccByMarketType();
    // Selecting the first side fires the side listener, which colours the form and rebuilds the
    // review.
    sideBox.getSelectionModel().select(FIRST);
    orderTypeBox.getSelectionModel().select(FIRST);
    setBlockForm(!TerminalConfig.isOnline());
  }

  /**
   * Refills the models from the instrument's quotes, then points both tables at the model data.
   */
  private void updateQuoteTables(InstrHolder instr) {
    updateQuotesButtons(instr);
    bidQuotesTable.setItems(bidModel.getData());
    askQuotesTable.setItems(askModel.getData());
  }

  private void clearBestPriceBtns() {
    bestSellPriceLabel.setText("");
    bestSellQtyLabel.setText("");
    bestBuyPriceLabel.setText("");
    bestBuyQtyLabel.setText("");
  }

  /**
   * Splits quotes into bid and ask models, refreshes the best-price labels and enables each best
   * button only when that side has a best price; null quotes leave everything unchanged.
   */
  private void updateQuotesButtons(InstrHolder newInstr) {
    if (newInstr == null || newInstr.getQuotes() == null) {
      return;
    }
    bidModel.clear();
    askModel.clear();
    // Tracks the largest bid quantity so updateQuotesGap can size the bid quantity column to fit
    // it.
    long bigBuyQty = 0;
    for (QuoteHolder q : newInstr.getQuotes()) {
      if (q.getType() == QuoteHolder.Type.BUY) {
        bidModel.addQuote(q);
        if (bigBuyQty < q.getQty()) {
          bigBuyQty = q.getQty();
        }
      } else {
        askModel.addQuote(q);
      }
    }

    clearBestPriceBtns();
    if (newInstr.hasBestBuyPrice()) {
      bestBuyPriceLabel.setText(FormatUtil.format(newInstr.getBestBuyPrice(), newInstr.getPricePrecision()));
      bestBuyQtyLabel.setText(FormatUtil.format(newInstr.getBestBuyVolume()));
      if (bidBestBut.isDisable()) {
        bidBestBut.setDisable(false);
      }
    } else {
      bidBestBut.setDisable(true);
    }
    if (newInstr.hasBestSellPrice()) {
      bestSellPriceLabel.setText(FormatUtil.format(newInstr.getBestSellPrice(), newInstr.getPricePrecision()));
      bestSellQtyLabel.setText(FormatUtil.format(newInstr.getBestSellVolume()));
      if (askBestBut.isDisable()) {
        askBestBut.setDisable(false);
      }
    } else {
      askBestBut.setDisable(true);
    }

    updateQuotesGap(bigBuyQty);
  }

  /**
   * Measures rendered text widths to size the bid quantity column, the best-buy label and the ask
   * price column.
   */
  private void updateQuotesGap(long bigBuyQty) {
    Text bestBuyText = new Text(FormatUtil.format(bigBuyQty));
    bestBuyText.setFont(Font.font("Paratype Sans", 12));
    Text bestBuyQtyLabelText = new Text(bestBuyQtyLabel.getText());
    bestBuyQtyLabelText.setFont(Font.font("Paratype Sans", FontWeight.BOLD, 12));
    double bidQtyColumnWidth = bestBuyText.getLayoutBounds().getWidth();
    double bestBuyQtyLabelWidth = bestBuyQtyLabelText.getLayoutBounds().getWidth();
    // When the best-buy label text is at least as wide as the largest bid quantity, the column
    // gets 18 px of padding and the label 10 px; otherwise the column gets 10 px and the label
    // takes the quantity width plus 5 px.
    if (bestBuyQtyLabelWidth >= bidQtyColumnWidth) {
      bidQtyColumnWidth += 18.0;
      bestBuyQtyLabelWidth += 10;
    } else {
      bidQtyColumnWidth += 10.0;
      bestBuyQtyLabelWidth = bestBuyText.getLayoutBounds().getWidth() + 5.0;
    }
    bidQtyColumn.setPrefWidth(bidQtyColumnWidth);
    bidQtyColumn.setMinWidth(bidQtyColumnWidth);
    bidQtyColumn.setMaxWidth(bidQtyColumnWidth);
    bestBuyQtyLabel.setMaxWidth(bestBuyQtyLabelWidth);
    bestBuyQtyLabel.setMinWidth(bestBuyQtyLabelWidth);
    bestBuyQtyLabel.setPrefWidth(bestBuyQtyLabelWidth);
    // The bid price column is limited to what is left of the table's maximum width.
    bidPriceColumn.setMaxWidth(bidQuotesTable.getMaxWidth() - bidQtyColumnWidth);

    Text bestSellPrice = new Text(bestSellPriceLabel.getText());
    bestSellPrice.setFont(bestSellPriceLabel.getFont());
    // The ask price column is fitted to the best-sell price text plus 10 px.
    double bestSellWidth = bestSellPrice.getLayoutBounds().getWidth() + 10;
    askPriceColumn.setPrefWidth(bestSellWidth);
    askPriceColumn.setMinWidth(bestSellWidth);
    askPriceColumn.setMaxWidth(bestSellWidth);
    askQtyColumn.setMaxWidth(askQuotesTable.getMaxWidth() - bestSellWidth);

  }

  @FXML
  private void rebuildOrderReviewText() {
    if (currentInstr != null) {
      if (currentInstr.hasTradeCondition() && currentInstr.getTradeCondition() == TradeCondition.Stopped) {
        Platform.runLater(() -> orderReviewHeader.setText("Заявка не может быть подана, торги по инструменту закрыты"));
        return;
      }
    }
    // Any status box from an earlier reply is replaced by the review panel again.
    orderInfo.getChildren().remove(statusBox);
    if (!orderInfo.getChildren().contains(orderReviewBack)) {
      orderInfo.getChildren().add(orderReviewBack);
    }
    ResourceBundle bundle = TerminalConfig.getInstance().getBundle();
    if (currentInstr != null) {
      String symbol = currentInstr.getSymbol();

      Double price = priceSpinner.getNumber().doubleValue();
      Long qty = qtySpinner.getNumber().longValue();
      OrderType type = orderTypeBox.getSelectionModel().getSelectedItem();
      // With nothing selected yet, the first type and the first side in the lists are described.
      if (type == null) {
        type = orderTypeBox.getItems().get(FIRST);
      }
      Side side = sideBox.getSelectionModel().getSelectedItem();
      if (side == null) {
        side = sideBox.getItems().get(FIRST);
      }

      if (side == Side.SELL) {
        orderInfo.setId("red-light");
      } else {
        orderInfo.setId("green-light");
      }
      int pricePrecision = 2;
      if (currentInstr.hasPricePrecision()) {
        pricePrecision = currentInstr.getPricePrecision();
      }
      String sideText = " " + bundle.getString("message.order.side." + side.name().toLowerCase()) + " " + symbol + " ";
      orderReviewSideSymbol.setText(sideText);
      orderReviewQty.setText(bundle.getString("message.order-review-qty"));
      orderReviewQtyTxt.setText(" " + FormatUtil.format(qty) + " ");
      // Market orders show no price part, while any other type shows the price at the instrument
      // precision followed by the percent label.
      switch (type) {
        case MARKET:
          orderReviewHeader.setText(bundle.getString("message.market-order-review"));
          orderReviewPrice.setText(null);
          orderReviewPriceTxt.setText(null);
          orderReviewTg.setText(null);
          break;
        default:
          orderReviewHeader.setText(bundle.getString("message.limit-order-review"));

          orderReviewPrice.setText(bundle.getString("message.order-review-price"));
          orderReviewPriceTxt.setText(" " + FormatUtil.format(price, pricePrecision) + " ");
          orderReviewTg.setText(bundle.getString("message.order-review-perc"));
      }
    }
  }

  /**
   * Submit is enabled only when confirmation is checked, the price is positive or the order is
   * MARKET, the quantity is positive, the instrument text is filled and the instrument is not
   * stopped.
   */
  private void checkSubmitButton() {
    boolean enabled = false;
    if (submitCheckBox.isSelected()) {
      Double price = priceSpinner.getNumber().doubleValue();
      Long qty = qtySpinner.getNumber().longValue();
      boolean isMarketType = orderTypeBox.getSelectionModel().getSelectedItem() == OrderType.MARKET;
      if ((price > 0.0 || isMarketType)
              && qty > 0 && isInstrBoxFilled()) {
        enabled = true;
      }
    }
    submitBtn.setDisable(!enabled || !turnedOn);
  }

  private boolean isInstrBoxFilled() {
    return !"".equals(instrBox.getText()) || !"".equals(instrBox.getText());
  }

  /**
   * Rounds to two decimals, for example 2.346 becomes 2.35.
   */
  public static double round(double value) {
    return (Math.round(value * 100.0) / 100.0);
  }

  /**
   * Subtracts 8 px per digit from the width and then removes the initial gap only when the result
   * exceeds it; digits 3, gap 5 and width 40 give 16, then 11.
   */
  private static int calcPadding(int digits, int initialGap, double prefWidth) {
    int gap = (int) Math.round(prefWidth - (digits * 8));
    if (gap > initialGap) {
      gap -= initialGap;
    }
    return gap;
  }

  /**
   * Сохранение позиции окна
   */
  @Override
  public Element serialize() {
    // Writes x, y and, when an instrument is set, its symbol; with no stage nothing is written.
    Stage stage = getMyStage();
    if (stage != null) {
      String x = Double.toString(stage.getX());
      String y = Double.toString(stage.getY());
      Element el = new Element(XML_NAME);
      el.setAttribute(XML_X, x);
      el.setAttribute(XML_Y, y);
      if (currentInstr != null) {
        el.setAttribute(XML_INSTR_SYMBOL, currentInstr.getSymbol());
      }
      return el;
    }
    return null;
  }

  public Stage getMyStage() {
    return ((Stage) mainPane.getScene().getWindow());
  }

  @Override
  public void deserialize(Element win) {
    if (win == null) return;
    Element el = win.getChild(XML_NAME);
    if (el != null) {
      Attribute xAtt = el.getAttribute(XML_X);
      Attribute yAtt = el.getAttribute(XML_Y);
      Attribute instrIdAttr = el.getAttribute(XML_INSTR_SYMBOL);
      // A missing symbol attribute becomes the "N/A" marker that onEvent handles.
      postLoadInstrSymbol = instrIdAttr != null ? instrIdAttr.getValue() : "N/A";
      String x = xAtt != null ? xAtt.getValue() : "0";
      String y = yAtt != null ? yAtt.getValue() : "0";
      Platform.runLater(new Runnable() {
        @Override
        public void run() {
          Stage stage = getMyStage();
          if (stage != null) {
            double xDbl = Double.parseDouble(x);
            double yDbl = Double.parseDouble(y);
            // If either coordinate is negative both are reset, so (-10, 200) becomes (0, 0).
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

  @FXML
  private void openInstrInfoPane() {
    Stage stage = getMyStage();
    if (stage != null) {
      WideningFormMovement.animateRight(stage,
          isOpenSessionPane ? ORDER_EXPAND_ONE_WIDTH : ORDER_FRAME_WIDTH,
          isOpenSessionPane ? ORDER_EXPAND_TWO_WIDTH : ORDER_EXPAND_ONE_WIDTH,
          isOpenInstrInfoPane, () -> {
            // The button update is deferred with runLater, so it reads the flag after the flip on
            // the next line and adds the pane when it has just opened.
            updateInstrInfoButton();
            isOpenInstrInfoPane = !isOpenInstrInfoPane;
          }
      );
    }
  }

  @FXML
  private void openSessionInfoPane() {
    // Mirrors openInstrInfoPane to the left and takes the order pane out of the layout during the
    // animation.
    Stage stage = getMyStage();
    if (stage != null) {
      center.getChildren().remove(orderPane);
      WideningFormMovement.animateLeft(stage,
          isOpenInstrInfoPane ? ORDER_EXPAND_ONE_WIDTH : ORDER_FRAME_WIDTH,
          isOpenInstrInfoPane ? ORDER_EXPAND_TWO_WIDTH : ORDER_EXPAND_ONE_WIDTH,
          isOpenSessionPane, () -> {
            // updateMMQuotesButton puts orderPane back and, running after the flip below, adds or
            // removes the session pane.
            updateMMQuotesButton();
            isOpenSessionPane = !isOpenSessionPane;
          }
      );
    }
  }

  /**
   * Shows or hides the instrument-info pane in the right box according to the already flipped
   * flag.
   */
  private void updateInstrInfoButton() {
    Platform.runLater(() -> {
      if (isOpenInstrInfoPane) {
        instrInfoBtn.setText("\uf100");
        right.getChildren().add(instrInfoPane);
      } else {
        instrInfoBtn.setText("\uf101");
        right.getChildren().remove(instrInfoPane);
      }
    });
  }

  private void updateMMQuotesButton() {
    Platform.runLater(new Runnable() {
      @Override
      public void run() {
        center.getChildren().add(orderPane);
        if (isOpenSessionPane) {
          sessionInfoBtn.setText("\uf101");
          left.getChildren().add(sessionInfoPane);
        } else {
          sessionInfoBtn.setText("\uf100");
          left.getChildren().remove(sessionInfoPane);
        }
      }
    });
  }

  /**
   * Maps REPO to AUTO_REPO and keeps MARKET and LIMIT; any other type is sent as LIMIT.
   */
  private static OrderType convert(OrderType ot) {
    switch (ot) {
      case MARKET:
        return OrderType.MARKET;
      case LIMIT:
        return OrderType.LIMIT;
      case REPO:
        return OrderType.AUTO_REPO;
    }
    return OrderType.LIMIT;
  }

  public void instrPopupHide() {
    Platform.runLater(instrBox::hidePopup);
  }

  /**
   * Orders the accounts by AccountHolder's natural ordering.
   */
  private void sortAccounts() {
    Collections.sort(accBox.getItems());
  }

  @FXML
  private void showInstrOnSite() {
    if (Desktop.isDesktopSupported() && currentInstr != null) {
      if (KASE_SITE != null && !"".equals(KASE_SITE)) {
        try {
          Desktop.getDesktop().browse(new URI(KASE_SITE + currentInstr.getSymbol()));
        } catch (IOException e) {
          e.printStackTrace();
        } catch (URISyntaxException e) {
          e.printStackTrace();
        }
      }
    }
  }

  @Override
  public TableView<QuoteHolder> getBidQuotesTable() {
    return bidQuotesTable;
  }

  @Override
  public TableView<QuoteHolder> getAskQuotesTable() {
    return askQuotesTable;
  }

  /**
   * Both volume getters read currentInstr, so they need an instrument to be set.
   */
  @Override
  public long getBestBuyVolume() {
    return currentInstr.getBestBuyVolume();
  }

  @Override
  public long getBestSellVolume() {
    return currentInstr.getBestSellVolume();
  }

  @Override
  public ComboBox<Side> getSideBox() {
    return sideBox;
  }

  /**
   * Setting the spinner fires its listener, which recomputes volumes and the review and clears the
   * confirmation.
   */
  @Override
  public void setPrice(BigDecimal price) {
    priceSpinner.setNumber(price);
  }

  @Override
  public void setQty(BigDecimal qty) {
    qtySpinner.setNumber(qty);

  }
}
