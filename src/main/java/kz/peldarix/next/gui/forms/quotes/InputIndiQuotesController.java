/*
 * Shows one editable row of indicative quotes for each instrument that allows indicative orders,
 * and sends insert or cancel requests for those rows through the trade client. fillTable rebuilds
 * the rows from shared storage, using the member's active quote for a symbol or else a default
 * quote; a row whose holder has no id counts as unsent. Price and volume edits go through custom
 * text-field cells, and the action column's button inserts or cancels its own row. Server messages
 * reach onEvent from the event bus and are handled on the JavaFX thread: a quote list reloads the
 * table, while insert or cancel messages are logged as rejections and shown in the status label.
 */
package kz.peldarix.next.gui.forms.quotes;

import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.property.ReadOnlyObjectWrapper;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContentDisplay;
import javafx.scene.control.Label;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.util.Callback;

import kz.peldarix.fix.messages.IndicativeQuoteCancel;
import kz.peldarix.fix.messages.IndicativeQuoteList;
import kz.peldarix.fix.messages.InsertIndicativeQuote;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.gui.ChangeLocaleListener;
import kz.peldarix.next.gui.helpers.TableUtil;
import kz.peldarix.next.gui.tables.HeaderContextMenu;
import kz.peldarix.next.gui.tables.cells.DoubleCell;
import kz.peldarix.next.gui.tables.cells.LongCell;
import kz.peldarix.next.gui.tables.cells.TextCell;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.IndicativeQuoteHolder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.utils.FormatUtil;

import org.apache.log4j.Logger;
import org.jdom2.Element;

public class InputIndiQuotesController implements Initializable, EventBus.Listener, XmlSerializable, ChangeLocaleListener {

    @FXML
    private BorderPane mainPane;
    @FXML
    private TableColumn<IndicativeQuoteHolder, String> instrSymbol;
    @FXML
    private TableColumn<IndicativeQuoteHolder, Double> buyPrice;
    @FXML
    private TableColumn<IndicativeQuoteHolder, Long> buyVolume;
    @FXML
    private TableColumn<IndicativeQuoteHolder, Double> sellPrice;
    @FXML
    private TableColumn<IndicativeQuoteHolder, Long> sellVolume;
    @FXML
    private TableColumn<IndicativeQuoteHolder, IndicativeQuoteHolder> action;
    @FXML
    private Label statusLabel;
    @FXML
    private Button insertAll;

    @FXML
    private TableView<IndicativeQuoteHolder> table;

    /**
     * Read by ActionCell on every update, so the bundle swapped in by onChangeLocale changes
     * button labels as soon as each cell refreshes.
     */
    ResourceBundle bundle;

    /**
     * Shared storage instance that fillTable, insertIndicativeQuote and getInstrBySymbol all read
     * instruments and quotes from.
     */
    private final Storage storage = InMemoryStorageImpl.getInstance();

    private static final Logger log = Logger.getLogger(InputIndiQuotesController.class);

    /**
     * Registers with the event bus at construction, before FXML injection and initialize, so
     * onEvent can be called for the whole life of the controller.
     */
    public InputIndiQuotesController() {
        EventBus eventBus = TradeClient.getInstance().getEventBus();
        eventBus.addListener(this);
    }

    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        this.bundle = bundle;
        // The placeholder shows when fillTable finds no instrument that allows indicative orders.
        table.setPlaceholder(new Text(bundle.getString("table.no-content")));
        // Table-level editing must be on, or the price and volume cells never enter startEdit.
        table.setEditable(true);

        // One factory serves both price columns; each call builds a fresh cell, and the cell later
        // tells buy from sell by comparing getTableColumn with the injected columns.
        Callback<TableColumn<IndicativeQuoteHolder, Double>, TableCell<IndicativeQuoteHolder, Double>> priceCellFactory =
                new Callback<TableColumn<IndicativeQuoteHolder, Double>, TableCell<IndicativeQuoteHolder, Double>>() {
                    public TableCell call(TableColumn<IndicativeQuoteHolder, Double> column) {
                        return new EditingPriceCell();
                    }
                };

        Callback<TableColumn<IndicativeQuoteHolder, Long>, TableCell<IndicativeQuoteHolder, Long>> volumeCellFactory =
                new Callback<TableColumn<IndicativeQuoteHolder, Long>, TableCell<IndicativeQuoteHolder, Long>>() {
                    public TableCell call(TableColumn<IndicativeQuoteHolder, Long> column) {
                        return new EditingVolumeCell();
                    }
                };

        TableUtil.installColumn(instrSymbol, "instrSymbol", TextCell.class);
        TableUtil.installColumn(buyPrice, "buyPrice", DoubleCell.class);
        TableUtil.installColumn(buyVolume, "buyVolume", LongCell.class);
        TableUtil.installColumn(sellPrice, "sellPrice", DoubleCell.class);
        TableUtil.installColumn(sellVolume, "sellVolume", LongCell.class);
        TableUtil.installColumn(action, "action", TextCell.class);

        HeaderContextMenu.createHeaderContextMenu(table);

        fillTable();

        // Setting these factories after installColumn replaces whatever cell factory installColumn
        // put on these columns, so the editing cells are the ones used.
        buyPrice.setCellFactory(priceCellFactory);
        sellPrice.setCellFactory(priceCellFactory);
        buyVolume.setCellFactory(volumeCellFactory);
        sellVolume.setCellFactory(volumeCellFactory);

        // The action column's value is the whole row holder, so ActionCell can read the id and
        // choose between insert and cancel.
        action.setCellValueFactory(new Callback<TableColumn.CellDataFeatures<IndicativeQuoteHolder, IndicativeQuoteHolder>, ObservableValue<IndicativeQuoteHolder>>() {

            @Override
            public ObservableValue<IndicativeQuoteHolder> call(TableColumn.CellDataFeatures<IndicativeQuoteHolder, IndicativeQuoteHolder> features) {
                return new ReadOnlyObjectWrapper<IndicativeQuoteHolder>(features.getValue());
            }
        });

        action.setCellFactory(
                new Callback<TableColumn<IndicativeQuoteHolder, IndicativeQuoteHolder>, TableCell<IndicativeQuoteHolder, IndicativeQuoteHolder>>() {
                    @Override
                    public TableCell<IndicativeQuoteHolder, IndicativeQuoteHolder> call(TableColumn<IndicativeQuoteHolder, IndicativeQuoteHolder> btnCol) {
                        return new ActionCell();
                    }
                });
    }

    /**
     * Only "FIX_EVENT" is handled, and all other event names are ignored; the work is posted with
     * Platform.runLater because the table and label may only be touched on the JavaFX thread,
     * whatever thread the bus calls from.
     */
    @Override
    public void onEvent(String event, final Object data) {
        switch (event) {
            case "FIX_EVENT":
                Platform.runLater(new Runnable() {
                    @Override
                    public void run() {
                        // A fresh quote list means storage may hold new quotes, so the table is
                        // rebuilt and any earlier rejection text is cleared.
                        if (data instanceof IndicativeQuoteList) {
                            fillTable();
                            statusLabel.setText("");
                        } else if (data instanceof InsertIndicativeQuote) {
                            InsertIndicativeQuote msg = (InsertIndicativeQuote) data;
                            StringBuilder logBuf = new StringBuilder();
                            logBuf.append("\nRejected indicative quote insert\n ref: ").append(msg.getRef());
                            logBuf.append("\nstatus: ").append(msg.getStatus());
                            log.error(logBuf);
                            statusLabel.setText(String.valueOf(((InsertIndicativeQuote) data).getStatus()));
                        } else if(data instanceof IndicativeQuoteCancel) {
                            IndicativeQuoteCancel msg = (IndicativeQuoteCancel) data;
                            StringBuilder logBuf = new StringBuilder();
                            logBuf.append("\nRejected indicative quote cancel\n ref: ").append(msg.getRef());
                            logBuf.append("\nstatus: ").append(msg.getStatus());
                            log.error(logBuf);
                            statusLabel.setText(String.valueOf(((IndicativeQuoteCancel) data).getStatus()));
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    /**
     * Only rows whose holder has no id are sent, so pressing the button again does not resubmit
     * quotes the server already holds.
     */
    @FXML
    private void insertAll() {
        List<IndicativeQuoteHolder> indiQuotes = table.getItems();

        for (IndicativeQuoteHolder iq : indiQuotes) {
            if (iq.getId() == null) {
                insertIndicativeQuote(iq);
            }
        }
    }

    /**
     * Clears and refills the rows: for each instrument whose order types include INDICATIVE, the
     * first stored quote for that symbol owned by this member with status ACTIVE_QUOTE is shown,
     * and otherwise a default quote is shown.
     */
    public void fillTable() {

        table.getItems().clear();

        List<InstrHolder> instrList = storage.findAll(InstrHolder.class);
        List<IndicativeQuoteHolder> indiQuotesList = storage.findAll(IndicativeQuoteHolder.class);

        for (InstrHolder instr : instrList) {
            // Instruments with no order-type list are skipped entirely and get no row.
            if (instr.getOrderTypes() != null)
                if (instr.getOrderTypes().contains(kz.peldarix.fix.OrderType.INDICATIVE)) {
                    boolean hasIQ = false;
                    // A null quote list is treated like an empty one, so every qualifying
                    // instrument gets a default row.
                    if (indiQuotesList != null) {
                        for (IndicativeQuoteHolder iq : indiQuotesList) {
                            // Status is stored as text and compared with the enum constant's name;
                            // the break keeps a single row per instrument even when several quotes
                            // match.
                            if (iq.getInstrSymbol().equals(instr.getSymbol()) && iq.getMemberName().equals(TradeClient.getInstance().getMemberName()) && iq.getStatus().equals(IndiQuoteStatus.ACTIVE_QUOTE.name())) {
                                table.getItems().add(iq);
                                hasIQ = true;
                                break;
                            }
                        }
                    }
                    // The default holder has no id, so its cells get the unsent styling and its
                    // button offers insert.
                    if (!hasIQ) table.getItems().add(getDefaultQuote(instr.getSymbol()));
                    // Each qualifying instrument adds 35 to the preferred height, for example
                    // three instruments add 105 in one call.
                    table.setPrefHeight(table.getPrefHeight() + 35);
                }
        }
    }

    /**
     * Builds an unsent quote with fixed prices and volumes for the given symbol; id and member
     * name stay unset, so insertAll and ActionCell treat it as new.
     */
    public IndicativeQuoteHolder getDefaultQuote(String instrSymbol) {
        IndicativeQuoteHolder defaultIQ = new IndicativeQuoteHolder();
        defaultIQ.setInstrSymbol(instrSymbol);
        defaultIQ.setBuyPrice(5.5);
        defaultIQ.setSellPrice(6.5);
        defaultIQ.setBuyVolume(150000000L);
        defaultIQ.setSellVolume(150000000L);
        return defaultIQ;
    }

    /**
     * Linear scan of all stored instruments, returning the first whose symbol equals the argument,
     * or null when none matches.
     */
    private InstrHolder getInstrBySymbol(String instrSymbol) {
        /* Получаем инструмент */
        List<InstrHolder> instrList = storage.findAll(InstrHolder.class);
        for (InstrHolder instr : instrList) {
            if (instr.getSymbol().equals(instrSymbol)) {
                return instr;
            }
        }
        return null;
    }

    /**
     * Builds the insert request from the row's current prices and volumes and sends it; the row
     * itself is not changed here, and the table only changes when fillTable runs again, as on an
     * IndicativeQuoteList event.
     */
    public void insertIndicativeQuote(IndicativeQuoteHolder iq) {

        // The instrument is looked up in storage by symbol as key, and its symbol rather than the
        // row's goes into the request.
        InstrHolder instr = storage.get(InstrHolder.class, iq.getInstrSymbol());

        // A new ref from the FIX client tags the request, and this ref is what appears in the info
        // log and later in any rejection log.
        long ref = QuickFixClient.nextRef();
        // Создаем индикативную котировку
        InsertIndicativeQuote iqi = new InsertIndicativeQuote();
        iqi.setRef(ref);
        iqi.setInstrSymbol(instr.getSymbol());
        iqi.setBuyPrice(iq.getBuyPrice());
        iqi.setSellPrice(iq.getSellPrice());
        iqi.setBuyVol(iq.getBuyVolume());
        iqi.setSellVol(iq.getSellVolume());
        iqi.setComment("test iqi: " + iq.getInstrSymbol());

        StringBuilder logBuf = new StringBuilder();
        logBuf.append("\nInsert indicative quote\n instrSymbol: ").append(iq.getInstrSymbol());
        logBuf.append("\tref: ").append(ref).append("\n");
        log.info(logBuf);
        TradeClient.getInstance().sendMessage(iqi);
    }

    /**
     * Rows without an id are ignored, since there is no server-side quote to cancel; the request
     * carries only the quote id and a new ref.
     */
    public void cancelIndicativeQuote(IndicativeQuoteHolder iq) {

        if (iq.getId() != null) {
            long ref = QuickFixClient.nextRef();
            // Создаем запрос на отмену котировки
            IndicativeQuoteCancel iqc = new IndicativeQuoteCancel();
            iqc.setRef(ref);
            iqc.setId(iq.getId());
            StringBuilder logBuf = new StringBuilder();
            logBuf.append("\nCancel indicative quote\n id: ").append(iq.getId());
            logBuf.append("\ninstrSymbol: ").append(iq.getInstrSymbol());
            logBuf.append("\tref: ").append(ref).append("\n");
            log.info(logBuf);
            TradeClient.getInstance().sendMessage(iqc);
        }
    }

    /**
     * Cell for the action column holding one button that is created once and reused as the table
     * recycles the cell across rows.
     */
    private class ActionCell extends TableCell<IndicativeQuoteHolder, IndicativeQuoteHolder> {
        final ImageView buttonGraphic = new ImageView();
        final Button button = new Button();

        private ActionCell() {
            button.setGraphic(buttonGraphic);
            button.setMaxWidth(120);
            button.getStyleClass().add("indicative-btn");
        }

        @Override
        public void updateItem(final IndicativeQuoteHolder iq, boolean empty) {
            super.updateItem(iq, empty);
            if (iq != null) {
                setStyle("-fx-padding: 0, 0, 0, 0; -fx-border-color: #313870;");

                // A holder without an id has not been sent yet, so the button offers insert; with
                // an id it offers cancel.
                if (iq.getId() == null)
                    button.setText(bundle.getString("button.addIndiQuote"));
                else
                    button.setText(bundle.getString("button.cancelIndiQuote"));

                setGraphic(button);
                // The handler is replaced on every update so it always captures the holder this
                // cell currently shows, not one from a row it showed before.
                button.setOnAction(new EventHandler<ActionEvent>() {
                    @Override
                    public void handle(ActionEvent event) {

                        if (iq.getId() != null) {
                            cancelIndicativeQuote(iq);
                        } else {
                            insertIndicativeQuote(iq);
                        }
                    }
                });
            } else {
                // Recycled cells with no item drop the button so empty rows show nothing.
                setGraphic(null);
            }
        }
    }

    /**
     * Price cell that shows the value as styled text and swaps in a text field while editing;
     * edits commit as Double.
     */
    private class EditingPriceCell extends TableCell<IndicativeQuoteHolder, Double> {

        private TextField textField;

        /**
         * The text field is built once on first edit and reused; selecting all its text lets
         * typing replace the old value.
         */
        @Override
        public void startEdit() {
            super.startEdit();
            if (textField == null) {
                createTextField();
            }
            setGraphic(textField);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            textField.selectAll();
            textField.requestFocus();
        }

        /**
         * Goes back to plain text showing the current item, dropping whatever was typed.
         */
        @Override
        public void cancelEdit() {
            super.cancelEdit();

            setText(String.valueOf(getItem()));
            setContentDisplay(ContentDisplay.TEXT_ONLY);
        }

        /**
         * Empty cells are cleared; an editing cell keeps its field in sync with the item;
         * otherwise the style is chosen by which price column the cell is in, with an extra text
         * fill on rows whose holder has no id to mark them unsent.
         */
        @Override
        public void updateItem(Double item, boolean empty) {
            super.updateItem(item, empty);
            setAlignment(Pos.BASELINE_RIGHT);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else {
                if (isEditing()) {
                    if (textField != null) {
                        textField.setText(getString());
                    }
                    setGraphic(textField);
                    setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
                } else {
                    // Row and column can still be missing while the cell is being attached, and in
                    // that case the text is not set at all.
                    TableRow row = getTableRow();
                    TableColumn column = getTableColumn();
                    if (row != null && column != null) {
                        IndicativeQuoteHolder iq = (IndicativeQuoteHolder) row.getItem();
                        // Buy and sell columns use different background and border colours so the
                        // two sides stand apart.
                        if (column.equals(buyPrice)) {
                            setText(getString());
                            if (iq.getId() == null) {
                                setStyle("-fx-background-color: #9fcd8e; -fx-border-color: #7eb16e; -fx-text-fill: #908a86;");
                            } else
                                setStyle("-fx-background-color: #9fcd8e; -fx-border-color: #7eb16e");
                            setContentDisplay(ContentDisplay.TEXT_ONLY);

                        } else if (column.equals(sellPrice)) {

                            setText(getString());
                            if (iq.getId() == null) {
                                setStyle("-fx-background-color: #ff9a8a; -fx-border-color: #b76b6a; -fx-text-fill: #908a86;");
                            } else
                                setStyle("-fx-background-color: #ff9a8a; -fx-border-color: #b76b6a");
                            setContentDisplay(ContentDisplay.TEXT_ONLY);
                        }
                    }
                }
            }
        }

        /**
         * Builds the edit field and wires commit on focus loss and on TAB or ENTER.
         */
        private void createTextField() {
            textField = new TextField(getString()) {
                @Override
                public void replaceText(int start, int end, String text) {
                    // Only a replacement that is exactly one lower-case letter is dropped; digits,
                    // a dot, capitals or longer pasted text go through, and text that is no number
                    // is caught by Double.valueOf at commit.
                    if (!text.matches("[a-z]")) {
                        super.replaceText(start, end, text);
                    }
                }
            };
            // Keeps the field inside the cell: the cell width minus the graphic gap on both sides.
            textField.setMinWidth(getWidth() - getGraphicTextGap() * 2);
            textField.focusedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable,
                                    Boolean oldValue, Boolean newValue) {

                    // Losing focus also commits, so clicking elsewhere keeps the typed value.
                    // Text that is no number, for example an empty field, cancels the edit.
                    if (!newValue) {
                        try {
                            commitEdit(Double.valueOf(textField.getText()));
                        } catch (NumberFormatException e) {
                            cancelEdit();
                        }
                    }

                }
            });

            // TAB or ENTER parses and commits, so "5.5" commits 5.5 while "5,5" fails to parse and
            // cancels; ESCAPE cancels without parsing.
            textField.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent event) {
                    if (event.getCode() == KeyCode.TAB || event.getCode() == KeyCode.ENTER) {
                        try {
                            commitEdit(Double.valueOf(textField.getText()));
                        } catch (NumberFormatException e) {
                            cancelEdit();
                        }
                    } else if (event.getCode() == KeyCode.ESCAPE) {
                        cancelEdit();
                    }
                }
            });
        }

        /**
         * Raw toString of the item, or an empty string for null, used to seed the edit field.
         */
        private String getString() {
            return getItem() == null ? "" : getItem().toString();
        }
    }

    /**
     * Volume cell built like the price cell but holding Long values, with display text formatted
     * and edit text kept as plain digits.
     */
    private class EditingVolumeCell extends TableCell<IndicativeQuoteHolder, Long> {

        private TextField textField;

        @Override
        public void startEdit() {
            super.startEdit();
            if (textField == null) {
                createTextField();
            }
            setGraphic(textField);
            setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            textField.selectAll();
            textField.requestFocus();
        }

        @Override
        public void cancelEdit() {
            super.cancelEdit();

            setText(String.valueOf(getItem()));
            setContentDisplay(ContentDisplay.TEXT_ONLY);
        }

        @Override
        public void updateItem(Long item, boolean empty) {
            // Empty, editing and display states are handled the same way as in the price cell,
            // except that the display text goes through FormatUtil.
            super.updateItem(item, empty);
            setAlignment(Pos.BASELINE_RIGHT);
            if (empty) {
                setText(null);
                setGraphic(null);
            } else if (isEditing()) {
                if (textField != null) {
                    textField.setText(getString());
                }
                setGraphic(textField);
                setContentDisplay(ContentDisplay.GRAPHIC_ONLY);
            } else {

                TableRow row = getTableRow();
                TableColumn column = getTableColumn();
                if (row != null) {
                    IndicativeQuoteHolder iq = (IndicativeQuoteHolder) row.getItem();

                    // Display goes through FormatUtil while getString gives the raw digits, so the
                    // edit field starts with text that Long.valueOf can parse, for example
                    // 150000000 for the default volume.
                    setText(FormatUtil.format(item));

                    // Same buy and sell colouring as the price cell, including the extra text fill
                    // on rows that have no id.
                    if (column.equals(buyVolume)) {
                        if (iq.getId() == null) {
                            setStyle("-fx-background-color: #9fcd8e; -fx-border-color: #7eb16e; -fx-text-fill: #908a86;");
                        } else
                            setStyle("-fx-background-color: #9fcd8e; -fx-border-color: #7eb16e");
                        setContentDisplay(ContentDisplay.TEXT_ONLY);

                    } else if (column.equals(sellVolume)) {
                        if (iq.getId() == null) {
                            setStyle("-fx-background-color: #ff9a8a; -fx-border-color: #b76b6a; -fx-text-fill: #908a86;");
                        } else
                            setStyle("-fx-background-color: #ff9a8a; -fx-border-color: #b76b6a");
                        setContentDisplay(ContentDisplay.TEXT_ONLY);
                    }
                }
            }
        }

        /**
         * Builds the edit field with digit-only input and the same focus and key commit rules as
         * the price field, parsing with Long.valueOf.
         */
        private void createTextField() {
            textField = new TextField(getString()) {
                @Override
                public void replaceText(int start, int end, String text) {
                    // Only a replacement made of digits is accepted, so typed or pasted input is
                    // limited to digits; an empty one deletes.
                    if (text.matches("[0-9]*")) {
                        super.replaceText(start, end, text);
                    }
                }
            };
            textField.setMinWidth(getWidth() - getGraphicTextGap() * 2);
            textField.focusedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable,
                                    Boolean oldValue, Boolean newValue) {

                    if (!newValue) {
                        // Empty text or a number beyond Long.MAX_VALUE cancels the edit.
                        try {
                            commitEdit(Long.valueOf(textField.getText()));
                        } catch (NumberFormatException e) {
                            cancelEdit();
                        }
                    }
                }
            });

            textField.setOnKeyPressed(new EventHandler<KeyEvent>() {
                @Override
                public void handle(KeyEvent event) {
                    // TAB or ENTER commits the parsed Long, for example "2000" commits 2000;
                    // ESCAPE cancels.
                    if (event.getCode() == KeyCode.TAB || event.getCode() == KeyCode.ENTER) {
                        try {
                            commitEdit(Long.valueOf(textField.getText()));
                        } catch (NumberFormatException e) {
                            cancelEdit();
                        }
                    } else if (event.getCode() == KeyCode.ESCAPE) {
                        cancelEdit();
                    }
                }
            });
        }

        /**
         * Raw toString of the item, or an empty string for null, so the field never holds grouped
         * or formatted text.
         */
        private String getString() {
            return getItem() == null ? "" : getItem().toString();
        }
    }

    /**
     * Needs mainPane to be attached to a scene shown in a window; it is only called from
     * onChangeLocale.
     */
    private Stage getMyStage() {
        return (Stage) mainPane.getScene().getWindow();
    }

    @Override
    public Element serialize() {
        return null;
    }

    @Override
    public void deserialize(Element win) {
    }

    /**
     * Quote states whose names are compared with the status text stored on quote holders;
     * fillTable shows only ACTIVE_QUOTE.
     */
    public static enum IndiQuoteStatus {
        NONE_QUOTE_STATUS,
        ACTIVE_QUOTE,
        NON_ACTIVE_QUOTE
    }

    /**
     * Stores the new bundle right away so later ActionCell updates use it, then retitles the
     * window, the price and volume column headers and the insert-all button on the JavaFX thread.
     */
    @Override
    public void onChangeLocale(final ResourceBundle bundle) {
        this.bundle = bundle;

        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                getMyStage().setTitle(bundle.getString("menu.indicativeQuote"));
                buyPrice.setText(bundle.getString("indicativeQuote.buyPrice"));
                buyVolume.setText(bundle.getString("indicativeQuote.buyVolume"));
                sellPrice.setText(bundle.getString("indicativeQuote.sellPrice"));
                sellVolume.setText(bundle.getString("indicativeQuote.sellVolume"));

                insertAll.setText(bundle.getString("button.addAllIndiQuote"));
            }
        });
    }
}
