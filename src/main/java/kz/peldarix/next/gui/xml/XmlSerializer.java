/*
 * Saves and restores the set of open application windows through one XML file in the working
 * directory. A single eagerly built instance reads the file's window elements when it is
 * constructed. It also installs a shutdown hook that, at JVM exit, asks every registered
 * XmlSerializable controller to serialize itself and writes the result back to the same file. At
 * startup deserializeAll rebuilds windows through a GuiCreator, main window first. While the
 * program runs, windows register and unregister in a static map keyed by controller, which also
 * serves stage lookup, locale changes and the list of stages to sort.
 */
package kz.peldarix.next.gui.xml;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.fxml.FXMLLoader;
import javafx.stage.Stage;

import kz.peldarix.fix.OrderType;
import kz.peldarix.next.gui.ChangeLocaleListener;
import kz.peldarix.next.gui.forms.AboutFrame;
import kz.peldarix.next.gui.forms.MainController;
import kz.peldarix.next.gui.forms.NewsPanel;
import kz.peldarix.next.gui.forms.orders.OrderFormController;
import kz.peldarix.next.gui.forms.quotes.QuotesFormController;
import kz.peldarix.next.gui.helpers.SceneHelper;

import org.apache.log4j.Logger;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public class XmlSerializer {

    private static final Logger log = Logger.getLogger(XmlSerializer.class);
    private static final String APP_DIR = System.getProperty("user.dir");
    /**
     * This path is resolved against the working directory at start; the same file is read at
     * construction and overwritten at JVM exit.
     */
    public static final String CONFIG_FILE = XmlSerializer.APP_DIR + "/next-window-settings.xml";
    public static final String XML_ROOT_EL = "application";
    public static final String MAIN_CONTROLLER = "main_controller";
    public static final String XML_WINDOW_EL = "window";

    /**
     * Holds the window elements read from the file. When reading fails it stays an empty list,
     * which sends deserializeAll to its default main-window branch.
     */
    private List<Element> elementsToDeserialize = new ArrayList<>();
    /**
     * It is static and declared before instance, so it is already initialised when the constructor
     * runs during class initialisation. Keys are controllers; values are the stage and loader that
     * show them.
     */
    private static final Map<XmlSerializable, StageObject> elementsToSerialize = new HashMap<>();
    private static final XmlSerializer instance = new XmlSerializer();


    private XmlSerializer() {

        SAXBuilder builder = new SAXBuilder();
        File xmlFile = new File(CONFIG_FILE);
        try {
            Document document = builder.build(xmlFile);
            Element rootNode = document.getRootElement();

            //читаем окна для дисериализации
            elementsToDeserialize = rootNode.getChildren(XML_WINDOW_EL);
        } catch (IOException |JDOMException io) {
            // A missing or unparsable file is only reported on standard output, and startup goes
            // on with no windows to restore.
            System.out.println(io.getMessage());
        }
        // The hook writes whatever is registered at exit. Every controller gets a window element
        // even when serialize returns null, and such an empty element is skipped on the next load
        // because make returns when it has no children.
        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                Document doc = new Document();
                Element root = new Element(XML_ROOT_EL);
                doc.addContent(root);

                //создание xml документа
                for (XmlSerializable xe : elementsToSerialize.keySet()) {
                    Element windowEl = new Element(XML_WINDOW_EL);
                    root.addContent(windowEl);
                    Element el = xe.serialize();
                    if (el != null) {
                        windowEl.addContent(el);
                    }
                }
                storeToConfig(doc);
            }
        });
    }

    /**
     * Writes pretty-printed XML in place of the file's contents. Write errors are printed, and the
     * writer is closed in the finally block either way.
     */
    private void storeToConfig(Document doc) {
        FileWriter writer = null;
        try {
            XMLOutputter out = new XMLOutputter();
            out.setFormat(Format.getPrettyFormat());
            writer = new FileWriter(CONFIG_FILE);
            out.output(doc, writer);
            writer.flush();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (writer != null){
                try {
                    writer.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public void deserializeAll(Stage mainStage) {
        deserializeAll(new NextGuiCreator(), mainStage);
    }

    /**
     * The first pass finds the first window whose first child is main_controller and creates it
     * with mainStage, so the main window exists before the others. Unless hide_tabs is true,
     * mainStage becomes null and the remaining windows are made without it. If no main window is
     * found, every window gets the original mainStage.
     */
    public void deserializeAll(GuiCreator creator, Stage mainStage) {

        log.info("Deserialize " + elementsToDeserialize.size() + " elements");
        if (elementsToDeserialize.size() != 0) {
            for (Element el : elementsToDeserialize) {
                List<Element> children = el.getChildren();
                if (children == null || children.size() == 0) {
                    continue;
                }
                Element firstChild = children.get(0);
                if (firstChild == null || !firstChild.getName().equals(MAIN_CONTROLLER)) {
                    continue;
                }
                creator.make(el, mainStage);

                // Example: hide_tabs="true" keeps mainStage for the other windows, while a missing
                // attribute or a value such as "yes" parses to false.
                boolean hideTabs = firstChild.getAttribute("hide_tabs") != null
                        && Boolean.parseBoolean(firstChild.getAttribute("hide_tabs").getValue());
                if (!hideTabs) {
                    mainStage = null;
                }
                // Removing the element keeps the second loop from opening the main window twice.
                // The loop breaks at once, so iteration does not continue over the list it just
                // changed.
                elementsToDeserialize.remove(el);
                break;
            }
            for (Element el : elementsToDeserialize) {
                creator.make(el, mainStage);
            }
        } else {
            log.warn("Gui elements to deserialize are empty, " + "for some reasons config file "
                    + CONFIG_FILE + " is empty " + "Serializer will open only main Window");
            // With nothing to restore, a window element with main_controller and fixed geometry is
            // built so that the creator opens only the main window.
            Element windowEl = new Element(XML_WINDOW_EL);
            Element el = new Element(MAIN_CONTROLLER);
            el.setAttribute("x", "403.0");
            el.setAttribute("y", "35.0");
            el.setAttribute("width", "640");
            el.setAttribute("height", "480");
            windowEl.addContent(el);
            creator.make(windowEl, mainStage);
        }
    }

    public static XmlSerializer getInstance() {
        return instance;
    }

    /**
     * Registering the same controller again replaces its StageObject, since the map keeps one
     * entry per key. Objects that are not XmlSerializable are only logged and never saved.
     */
    public void addToSerializeQueue(Object obj, StageObject stageObj) {
        if (obj instanceof XmlSerializable) {
            XmlSerializable xmlSer = (XmlSerializable) obj;
            elementsToSerialize.put(xmlSer, stageObj);
        } else {
            warningOutInLog(obj);
        }
    }

    /**
     * Variant for FXML windows: the loader's controller becomes the key, and the loader is kept so
     * that locale changes and stage sorting can reach the controller later.
     */
    public void addToSerializeQueue(Stage stage, FXMLLoader loader) {
        Object obj = loader.getController();
        if (obj instanceof XmlSerializable) {
            XmlSerializable xmlSer = (XmlSerializable) obj;
            elementsToSerialize.put(xmlSer, new StageObject(stage, loader));
        } else {
            warningOutInLog(obj);
        }
    }

    private void warningOutInLog(Object obj) {
        log.warn("Class " + obj.getClass().getCanonicalName()
                + " would not add to XmlContoller because it dose not instance interface XmlSerializable");
    }

    /**
     * Returns the map's key set view, not a copy, so it reflects later registrations and removals.
     */
    public Set<XmlSerializable> getElementsToSerialize() {
        return elementsToSerialize.keySet();
    }

    public Stage getSerializableStage(XmlSerializable obj) {
        StageObject stb = elementsToSerialize.get(obj);
        if (stb != null)
            return stb.getStage();
        return null;
    }

   /**
    * Only entries created with a loader are reached, and only controllers that implement
    * ChangeLocaleListener receive the new bundle.
    */
   public void changeLocalizationElements(ResourceBundle bundle){
       for (StageObject so : elementsToSerialize.values()) {
           FXMLLoader loader = so.getFxmlLoader();
           if (loader != null){
               Object controller = loader.getController();
               if (controller != null && controller instanceof ChangeLocaleListener)
                   ((ChangeLocaleListener) controller).onChangeLocale(bundle);
           }
       }
    }

    public List<Stage> getAllStages() {
        Collection<StageObject> objcs = elementsToSerialize.values();
        List<Stage> stages = new ArrayList<>();
        for (StageObject so : objcs) {
            Stage s = so.getStage();
            if (s != null) {
                stages.add(s);
            }
        }
        return stages;
    }

    /**
     * An entry with a loader adds its stage unless its controller is missing or is the about,
     * order form, quotes or main controller. An entry without a loader adds only a NewsPanel
     * stage, or a stage titled with the bundle's title.dayPositions text, so the bundle must
     * contain that key.
     */
    public List<Stage> getStagesToSort(ResourceBundle bundle) {
        List<Stage> stages = new ArrayList<>();
        Collection<StageObject> objcs = elementsToSerialize.values();
        for (StageObject so : objcs) {
            FXMLLoader loader = so.getFxmlLoader();
            if (loader != null) {
                Object obj = loader.getController();
                if (obj != null){
                    if  (!(obj instanceof AboutFrame) &&
                            !(obj instanceof  OrderFormController) &&
                            !(obj instanceof QuotesFormController) &&
                                !(obj instanceof MainController)){
                        Stage s = so.getStage();
                        if (s != null )
                            stages.add(s);
                    }
                }
            } else {
                Stage s = so.getStage();
                if (s != null && s instanceof NewsPanel) {
                    stages.add(s);
                }
                if (s != null && bundle.getString("title.dayPositions").equals(s.getTitle())) {
                    stages.add(s);
                }
            }
        }
        return stages;
    }

    /**
     * Opens one window for each window element, chosen by the name of its first child, and passes
     * the whole element to the new controller's deserialize to restore its state. Unknown names
     * open nothing. XML_MAIN_EL has the same value as MAIN_CONTROLLER, so the main window chosen
     * by deserializeAll is opened here.
     */
    public class NextGuiCreator implements GuiCreator {

        public static final String XML_MAIN_EL = "main_controller";
        public static final String XML_INSTRUMENTS_EL = "instr_controller";
        public static final String XML_ORDERS_EL = "order_controller";
        public static final String XML_DEALS_EL = "deal_controller";
        public static final String XML_ARC_DEALS_EL = "arc_deal_controller";
        public static final String XML_QUOTES_EL = "quote_controller";
        public static final String XML_CHART_EL = "chart_controller";
        public static final String XML_ORDER_FORM_EL = "order_form_controller";
        public static final String XML_POSITIONS_EL = "position_controller";
        public static final String XML_MM_EL = "mm_controller";
       public static final String XML_DAY_POSITIONS_EL = "day_position_controller";
        public static final String XML_INDICATIVE_QUOTE_EL = "indiQuotes_controller";
        public static final String XML_NEWS_EL = "news";

        @Override
        public void make(Element el, Stage mainStage) {
            XmlSerializable window = null;
            List<Element> children = el.getChildren();
            if (children == null || children.size() == 0) {
                return;
            }
            Element firstChild = children.get(0);
            if (firstChild == null) {
                return;
            }
            //Список окон в которых установлены XML-serializable контроллеры
            String firsChldName = firstChild.getName();
            switch (firsChldName) {
                case XML_MAIN_EL:
                    window = SceneHelper.showMainFrame(mainStage);
                    break;
                case XML_INSTRUMENTS_EL:
                    window = SceneHelper.showWindow("/kz/peldarix/next/gui/tables/instruments.fxml",
                                "title.instruments", "instruments-table-update", true, mainStage);
                    break;
                case XML_ORDERS_EL:
                    window = SceneHelper.showWindow("/kz/peldarix/next/gui/tables/orders.fxml", "title.orders",
                                "orders-table-init", true, mainStage);
                    break;
                case XML_DEALS_EL:
                    window = SceneHelper.showWindow("/kz/peldarix/next/gui/tables/deals.fxml", "title.deals",
                                "deals-table-init", true, mainStage);
                    break;
                case XML_ARC_DEALS_EL:
                    window = SceneHelper.showWindow("/kz/peldarix/next/gui/tables/arc-deals.fxml", "title.arcDeals",
                                "deals-table-init", true, mainStage);
                    break;
                case XML_POSITIONS_EL:
                    window = SceneHelper.showWindow("/kz/peldarix/next/gui/tables/positions.fxml",
                                "title.positions", "positions-table-init", true, mainStage);
                    break;
                case XML_ORDER_FORM_EL:
                    // The order form opens with null and zero arguments and a LIMIT order type, so
                    // its saved state comes only from deserialize.
                    window = SceneHelper.showOrderForm(null, OrderType.LIMIT, null, 0D, 0L, null, mainStage);
                    break;
                case XML_CHART_EL:
                    // The chart, market maker and indicative quote windows are opened without
                    // mainStage.
                    window = SceneHelper.showChart(null);
                    break;
                case XML_MM_EL:
                    window = SceneHelper.showMarketMakerForm(null);
                    break;
                case XML_DAY_POSITIONS_EL:
                    window = SceneHelper.showWindow(1000, 400, true, mainStage, "day_positions-table-init");
                    break;
                case XML_INDICATIVE_QUOTE_EL:
                    window = SceneHelper.showIndicativeQuotesForm(null);
                    break;
                case XML_NEWS_EL:
                    window = SceneHelper.showNews(mainStage);
                    break;
            }
            if (window != null) {
                window.deserialize(el);
            }
        }
    }

    public interface GuiCreator {

        void make(Element el, Stage mainStage);
    }

    /**
     * Pairs a registered controller's stage with its FXMLLoader. The loader may be null, and
     * getStagesToSort and changeLocalizationElements check for that.
     */
    public static class StageObject {

        private final Stage stage;
        private final FXMLLoader fxmlLoader;

        public StageObject(Stage stage, FXMLLoader fxmlLoader) {
            this.stage = stage;
            this.fxmlLoader = fxmlLoader;
        }

        public Stage getStage() {
            return stage;
        }

        public FXMLLoader getFxmlLoader() {
            return fxmlLoader;
        }
    }

    /**
     * Only forces construction, which reads the file and installs the shutdown hook. With nothing
     * registered, exit rewrites the file as an empty application element.
     */
    public static void main(String[] args) {
        XmlSerializer.getInstance();
    }

    /**
     * A removed controller is left out of the file written at exit and out of every stage lookup.
     */
    public void removeFromSerializeQueue(XmlSerializable comp) {
        elementsToSerialize.remove(comp);
    }
}
