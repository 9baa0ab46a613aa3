/*
 * Shows the indicative quotes of one instrument in a table window. Each instance registers with
 * the application event bus when it is built. When an indicative quote list arrives, it is passed
 * to the FIX parser and the table is rebuilt on the JavaFX thread from storage, filtered by the
 * current instrument's symbol. The table layout and the symbol are saved to XML and restored
 * later, and restoring rebuilds the instrument from the symbol and reloads the rows. A locale
 * change relabels the columns and the window title.
 */
package kz.peldarix.next.gui.forms.quotes;

import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Pos;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import kz.peldarix.fix.messages.IndicativeQuoteList;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.FixParserFactory;
import kz.peldarix.next.gui.ChangeLocaleListener;
import kz.peldarix.next.gui.helpers.TableUtil;
import kz.peldarix.next.gui.tables.HeaderContextMenu;
import kz.peldarix.next.gui.tables.cells.DefaultCell;
import kz.peldarix.next.gui.tables.cells.IntegerCell;
import kz.peldarix.next.gui.tables.cells.LongCell;
import kz.peldarix.next.gui.tables.cells.PriceCell;
import kz.peldarix.next.gui.tables.cells.TextCell;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.gui.xml.XmlTableSerializer;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.IndicativeQuoteHolder;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;

import org.apache.log4j.Logger;
import org.jdom2.Attribute;
import org.jdom2.Element;

public class IndicativeQuotesFormController implements Initializable, EventBus.Listener, XmlSerializable, ChangeLocaleListener{

    @FXML
    private TableColumn<IndicativeQuoteHolder, String> memberName;
    @FXML
    private TableColumn<IndicativeQuoteHolder, Double> buyPrice;
    @FXML
    private TableColumn<IndicativeQuoteHolder, Double> sellPrice;
    @FXML
    private TableColumn<IndicativeQuoteHolder, Long> buyVolume;
    @FXML
    private TableColumn<IndicativeQuoteHolder, Long> sellVolume;
    @FXML
    private TableColumn<IndicativeQuoteHolder, Date> creationTime;
    @FXML
    private TableColumn<IndicativeQuoteHolder, String> status;
    @FXML
    private TableView<IndicativeQuoteHolder> table;
    @FXML
    private TableColumn<IndicativeQuoteHolder, Integer> number;

    private static final Logger log = Logger.getLogger(IndicativeQuotesFormController.class);

    private Storage storage = InMemoryStorageImpl.getInstance();

    /**
     * Row counter that gives shown rows their 1-based numbers; fillTable replaces it on every
     * rebuild.
     */
    private AtomicInteger lastNumber = new AtomicInteger();

    ResourceBundle bundle;

    private InstrHolder currentInstr;

    private static final String XML_NAME = "indiQuotes_controller";

    private static final String XML_SYMBOL = "instrSymbol";

    /**
     * Registration happens at construction, so every instance created receives bus events from
     * then on.
     */
    public IndicativeQuotesFormController() {
        EventBus eventBus = TradeClient.getInstance().getEventBus();
        eventBus.addListener(this);
    }

    @Override
    /** Переопределение метода инициализации **/
    public void initialize(URL url, ResourceBundle bundle){
        this.bundle = bundle;
        table.setPlaceholder(new Text(bundle.getString("table.no-content")));
        // Pairs each column with a name and a cell class; the date and status columns use the
        // nested cell classes at the end of this class.
        TableUtil.installColumn(number, "number", IntegerCell.class);
        TableUtil.installColumn(memberName, "memberName", TextCell.class);
        TableUtil.installColumn(buyPrice, "buyPrice", PriceCell.class);
        TableUtil.installColumn(sellPrice, "sellPrice", PriceCell.class);
        TableUtil.installColumn(buyVolume, "buyVolume", LongCell.class);
        TableUtil.installColumn(sellVolume, "sellVolume", LongCell.class);
        TableUtil.installColumn(creationTime, "creationTime", DateCell.class);
        TableUtil.installColumn(status, "status", StatusCell.class);
        // Built here for the initial columns, and built again after a restored layout in
        // deserialize.
        HeaderContextMenu.createHeaderContextMenu(table);
    };

    /** Метод инициализации контроллера **/
    public void init(InstrHolder instr) {
        // The instrument must be set before the table is filled, because fillTable keeps only rows
        // whose symbol matches it.
        setCurrentInstr(instr);
        fillTable();
    }

    public void setCurrentInstr(InstrHolder currentInstr) {
        this.currentInstr = currentInstr;
    }

    @Override
    /**Слушатель событий шины**/
    public void onEvent(String event, Object data) {
        // Only FIX_EVENT is handled; any other event name, or data of any other type, is ignored.
        switch(event){
            case "FIX_EVENT": {
                if (data instanceof IndicativeQuoteList){
                    IndicativeQuoteList indiQuotes = (IndicativeQuoteList) data;
                    // Parsing runs on the thread that posted the event; the table refill is
                    // deferred to the JavaFX application thread, because controls may only be
                    // changed there.
                    FixParserFactory.getInstance().parse(indiQuotes);
                    Platform.runLater(new Runnable(){
                        @Override
                        public void run() {
                            fillTable();
                        }});
                }
                break;
            }
        }
    }

    /** Метод обновления данных таблицы. **/
    public void fillTable() {
        // Each fill is a full rebuild: rows are cleared and numbering restarts, so three matching
        // quotes are numbered 1, 2 and 3 in storage order.
        table.getItems().clear();
        lastNumber = new AtomicInteger();
        List<IndicativeQuoteHolder> indicativeQuotesList = storage.findAll(IndicativeQuoteHolder.class);
        // A null result, or a window with no instrument yet (a restored one before init), leaves
        // the table empty.
        if (indicativeQuotesList != null && currentInstr != null){
            for (IndicativeQuoteHolder indiQuote : indicativeQuotesList){
                // Rows match on symbol only.
                if (indiQuote.getInstrSymbol().equals(currentInstr.getSymbol())){
                    indiQuote.setNumber(lastNumber.incrementAndGet());
                    table.getItems().add(indiQuote);
                }
            }
        }
    }

    /** Метод, получающий окно формы **/
    private Stage getMyStage(){
        // Works only once the table is attached to a scene shown in a Stage.
        return (Stage) table.getScene().getWindow();
    }

    @Override
    /** Метод сериализации данных формы **/
    public Element serialize() {
        // A null result from the serializer means nothing is saved for this form. The symbol
        // attribute is written only when an instrument is set, so a window restored without it
        // stays empty.
        Element el = XmlTableSerializer.serializeTable(table, XML_NAME);
        if (el != null) {
            if (currentInstr != null) {
                el.setAttribute(XML_SYMBOL, currentInstr.getSymbol());
            }
            return el;
        }
        return null;
    }

    @Override
    /** Метод десериализации данных формы **/
    public void deserialize(Element win) {
        // A missing window element, or one without this form's child element, leaves the form
        // untouched.
        if(win == null) return;
        final Element el = win.getChild(XML_NAME);
        if (el != null) {
            // Layout restore and instrument setup run together later on the JavaFX thread, so the
            // columns exist in their restored form before rows are loaded.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    XmlTableSerializer.deserializeTable(table, el);
                    ObservableList<? extends TableColumn<IndicativeQuoteHolder, ?>> xmlSortOrder = XmlTableSerializer.getXmlSortOrder();
                    // The current sort order is kept when the saved one is empty.
                    if (!xmlSortOrder.isEmpty()){
                        table.getSortOrder().clear();
                        table.getSortOrder().addAll(xmlSortOrder);
                    }

                    HeaderContextMenu.createHeaderContextMenu(table);
                    makeAndInitInstr(el);
                }
            });
        }
    }
    /** Инициализация инструмента **/
    private void makeAndInitInstr(Element el) {
        Attribute symbolAttr = el.getAttribute(XML_SYMBOL);
        if (symbolAttr != null) {
            String symbol = symbolAttr.getValue();

            // A holder carrying only the symbol is enough, since fillTable compares symbols alone.
            InstrHolder instr = new InstrHolder();
            instr.setSymbol(symbol);
            currentInstr = instr;
            init(currentInstr);
            // The title is the localized menu label, then ". " and the symbol, e.g. a symbol XYZ
            // ends the title with ". XYZ".
            getMyStage().setTitle(bundle.getString("menu.indicativeQuote") + ". " + currentInstr.getSymbol());
        }
    }

    @Override
    /** Смена локали **/
    public void onChangeLocale(final ResourceBundle bundle) {
        // The bundle is stored at once, while the title and column labels change later on the
        // JavaFX thread.
        this.bundle = bundle;
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                getMyStage().setTitle(bundle.getString("menu.indicativeQuote") + ". " + currentInstr.getSymbol());
                memberName.setText(bundle.getString("indiQuote.memberName"));
                buyPrice.setText(bundle.getString("indiQuote.buyPrice"));
                sellPrice.setText(bundle.getString("indiQuote.sellPrice"));
                buyVolume.setText(bundle.getString("indiQuote.buyVolume"));
                sellVolume.setText(bundle.getString("indiQuote.sellVolume"));
                creationTime.setText(bundle.getString("indiQuote.creationTime"));
                status.setText(bundle.getString("indiQuote.status"));
            }
        });
    }

    /**
     * ячейка статуса котировки
     **/
    public static class StatusCell<K> extends DefaultCell<K, String> {
        @Override
        public void updateItem(String item, boolean empty) {
            super.updateItem(item, empty);
            setAlignment(Pos.BASELINE_CENTER);
            // A non-empty cell shows "+" when the value equals the ACTIVE_QUOTE constant's name
            // and "-" for any other value; an empty cell shows no text.
            if (!empty) {
                if (item.equals(InputIndiQuotesController.IndiQuoteStatus.ACTIVE_QUOTE.name()))
                    setText("+");
                else
                    setText("-");
            } else {
                setText(null);
            }
        }
    }

    public static class DateCell<K> extends DefaultCell<K,Date> {

        /**
         * Each cell has its own formatter instance: year-month-day, then 24-hour time to the
         * second.
         */
        public DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        @Override
        protected void updateItem(Date item, boolean empty) {
            super.updateItem(item, empty);
            setAlignment(Pos.BASELINE_CENTER);
            // An empty cell or a null date both show an empty string rather than no text.
            if (empty || item  == null) {
                setText(""); //$NON-NLS-1$
            } else {
                setText(format.format(item));
            }
        }
    }
}
