/*
 * Builds a JavaFX panel of candlestick and volume charts for one instrument symbol, taken either
 * from charts already held in the in-memory storage or from a chart list request sent through the
 * trade client. The panel first shows a loading image. When a ChartList reply on the event bus
 * carries the stored request reference, onEvent replaces that image with the charts or with a
 * no-charts message. Two buttons switch between year and month views by swapping prebuilt chart
 * nodes. The window position and symbol are saved to and restored from an XML element.
 */
package kz.peldarix.next.gui.forms.chart;

import java.util.Collection;
import java.util.List;
import java.util.ResourceBundle;
import java.util.TimerTask;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.chart.Chart;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;

import kz.peldarix.fix.messages.ChartList;
import kz.peldarix.fix.messages.ChartListRequest;
import kz.peldarix.fix.messages.SecurityList;
import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.FixParserFactory;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.gui.forms.ChartController;
import kz.peldarix.next.gui.styles.icons.Icons;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.gui.xml.XmlSerializer;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.ChartHolder;
import kz.peldarix.next.model.domain.FixUpdate;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.model.storage.Storage;
import kz.peldarix.next.model.storage.predicate.ChartByInstrId;

import org.apache.log4j.Logger;
import org.jdom2.Attribute;
import org.jdom2.Element;

public class ChartPanelHelper implements EventBus.Listener, XmlSerializable {
    private static final Logger log = Logger.getLogger(ChartPanelHelper.class);
    public static final int CHART_WIDTH = 600;
    public static final int CHART_HEIGHT = 400;
    private static final int CHART_VOL_YEAR_WIDTH = 655;
    private static final int CHART_VOL_WIDTH = 648;
    private static final int CHART_VOL_HEIGHT = 180;
    /**
     * Scene size comes out as 600 + 118 = 718 wide and 400 + 300 = 700 high.
     */
    public static final int CHART_SCENE_WIDTH = CHART_WIDTH + 118;
    public static final int CHART_SCENE_HEIGHT = CHART_HEIGHT + 300;
    private static final Insets CHART_INSETS = new Insets(5d, 0d, 5d, 20d);
    public static final Image LOADING_IMG = Icons.getImg("loading.gif");
    private final VBox mainPanel;


    private static final ResourceBundle RES_BUNDLE = TerminalConfig.getInstance().getBundle();
    private static final Storage STORAGE = InMemoryStorageImpl.getInstance();
    /**
     * Reference of the last ChartListRequest sent; onEvent drops any ChartList whose ref differs.
     * It stays 0 until requestCharts runs.
     */
    private long requestRef;
    private String symbol;
    /**
     * Set to true by onEvent once a matching ChartList arrives; WaitLoadingTask reads it after its
     * sleep to decide whether to close the window.
     */
    private boolean gotRequest;

    /**
     * Sleep time of WaitLoadingTask in milliseconds, so 5000 means a 5 second wait.
     */
    int milisecondsWait = 5000;
    private static final String XML_NAME = "chart_controller";
    private static final String XML_INSTR_ID = "instr_id";
    private static final String XML_INSTR_SYMBOL = "instr_symbol";
    private static final String XML_X = "x";
    private static final String XML_Y = "y";

    /**
     * Shows only the loading image; symbol stays null until deserialize sets it and sends the
     * request.
     */
    public ChartPanelHelper() {
        TradeClient.getInstance().getEventBus().addListener(this);
        mainPanel = new VBox();
        makeWaitingPanel(mainPanel);
    }

    public ChartPanelHelper(String symbol) {
        this.symbol = symbol;
        TradeClient.getInstance().getEventBus().addListener(this);
        log.info("Getting charts in storage");
        // Looks up stored charts whose instrument matches the given symbol, so a cached result
        // avoids a server round trip.
        List<ChartHolder> charts = STORAGE.findAll(ChartHolder.class, new ChartByInstrId(symbol));
        mainPanel = new VBox();
        // The loading image goes in first, so the panel is never blank while a request is pending;
        // UpdateAndMakePanel and the no-data screens clear it.
        makeWaitingPanel(mainPanel);
        if (charts == null || charts.isEmpty()) {
            log.info("No charts in storage");
            requestCharts(symbol);
        } else UpdateAndMakePanel(charts);
    }

    private void makeWaitingPanel(VBox box) {
        box.setAlignment(Pos.CENTER);
        ImageView imgView = new ImageView(LOADING_IMG);

        box.getChildren().add(imgView);
    }

    public Pane getChartsPanel() {
        return mainPanel;
    }

    /**
     * Builds all four charts at once from one ChartController, so the view buttons only swap nodes
     * and nothing is recomputed. The panel opens on the year view with the year button disabled.
     * It changes live nodes, so callers outside the constructor run it on the FX thread.
     */
    private void UpdateAndMakePanel(final List<ChartHolder> charts) {
        mainPanel.getChildren().clear();
        mainPanel.setPadding(CHART_INSETS);
        mainPanel.setAlignment(Pos.TOP_LEFT);
        final ChartController controller = new ChartController(charts);
        final Chart yearFullChart = controller
                .createFullChart(CHART_WIDTH, CHART_HEIGHT, ChartController.RangeType.YEAR);
        final Chart monthFullChart = controller
                .createFullChart(CHART_WIDTH, CHART_HEIGHT, ChartController.RangeType.MONTH);
        // The cast requires the month chart to be a CandleStickChart. Its coordinate label sits in
        // the top bar in both views.
        Label infoLabel = ((CandleStickChart) monthFullChart).createCursorGraphCoordsMonitorLabel();
        final Chart yearVolumeChart = controller.createVolumeChart(CHART_VOL_YEAR_WIDTH,
                CHART_VOL_HEIGHT, ChartController.RangeType.YEAR);
        final Chart monthVolumeChart = controller.createVolumeChart(CHART_VOL_WIDTH,
                CHART_VOL_HEIGHT, ChartController.RangeType.MONTH);

        Button yearBut = new Button(RES_BUNDLE.getString("button.by.all"));
        String byDays = RES_BUNDLE.getString("button.by.days");
        // The number of days in the button text comes from ChartController.RANGE_SIZE, formatted
        // into the bundle pattern.
        final Button monthBtn = new Button(String.format(byDays, ChartController.RANGE_SIZE));
        monthBtn.setStyle("-fx-font-size: 10");
        // The active view's button stays disabled, so the same chart nodes are never added to the
        // panel twice. JavaFX rejects duplicate children.
        yearBut.setDisable(true);
        yearBut.setStyle("-fx-font-size: 10");
        yearBut.setOnAction((event) -> {
            Platform.runLater(new Runnable() {

                @Override
                public void run() {
                    // Removes the month nodes and then adds the full chart before the volume
                    // chart, so the volume chart stays under the price chart.
                    mainPanel.getChildren().remove(monthFullChart);
                    mainPanel.getChildren().remove(monthVolumeChart);
                    mainPanel.getChildren().add(yearFullChart);
                    mainPanel.getChildren().add(yearVolumeChart);
                    monthBtn.setDisable(false);
                    yearBut.setDisable(true);
                }
            });
        });
        monthBtn.setOnAction((event) -> {
            Platform.runLater(() -> {
                mainPanel.getChildren().remove(yearFullChart);
                mainPanel.getChildren().remove(yearVolumeChart);
                mainPanel.getChildren().add(monthFullChart);
                mainPanel.getChildren().add(monthVolumeChart);
                monthBtn.setDisable(true);
                yearBut.setDisable(false);
            });
        });
        HBox topPanel = new HBox(5);
        HBox infoBox = new HBox();
        infoBox.setAlignment(Pos.CENTER_RIGHT);
        infoBox.setPadding(new Insets(2, 100, 2, 0));
        infoBox.getChildren().add(infoLabel);
        topPanel.setPadding(new Insets(10, 7, 10, 10));
        topPanel.setAlignment(Pos.CENTER_LEFT);
        topPanel.getChildren().addAll(yearBut, monthBtn, infoBox);

        // The info box takes the spare width, which pushes the cursor label to the right, inset by
        // its 100 pixel right padding.
        HBox.setHgrow(infoBox, Priority.ALWAYS);
        mainPanel.getChildren().add(topPanel);
        mainPanel.getChildren().add(yearFullChart);
        mainPanel.getChildren().add(yearVolumeChart);
    }


    /**
     * Takes a new reference from QuickFixClient.nextRef and stores it before the message is sent,
     * so a reply that arrives quickly is still matched in onEvent.
     */
    private void requestCharts(String symbol) {
        ChartListRequest chartRequest = new ChartListRequest();
        chartRequest.setSymbol(symbol);
        long ref = QuickFixClient.nextRef();
        requestRef = ref;
        chartRequest.setRef(ref);
        log.info("Getting charts from server");
        TradeClient.getInstance().sendMessage(chartRequest);
    }

    /**
     * Schedules the no-data label on the FX thread and returns the panel at once, before the
     * change is applied.
     */
    private Pane makeEmptyPanel() {
        Platform.runLater(() -> {
            mainPanel.getChildren().clear();
            mainPanel.setAlignment(Pos.TOP_CENTER);
            Label noDataLbl = new Label(RES_BUNDLE.getString("label.no.data"));
            noDataLbl.setFont(new Font(20f));
            noDataLbl.setStyle("-fx-text-fill: #ffd887");
            mainPanel.getChildren().add(noDataLbl);
        });
        return mainPanel;
    }

    /**
     * Changes the panel directly, so it has to run on the FX thread; onEvent calls it inside
     * Platform.runLater.
     */
    private void setNoChartsScreen() {
        mainPanel.getChildren().clear();
        mainPanel.setAlignment(Pos.CENTER);
        Label noCharts = new Label("Нет информации по графикам");
        noCharts.setId("big-title");
        mainPanel.getChildren().add(noCharts);
    }


    /**
     * Handles only "FIX_EVENT". A FixUpdate whose message is a ChartList is used only when its ref
     * equals requestRef. For example, after a request with ref 42, a reply with ref 41 is ignored.
     * The update's object is cast without a check to a list of ChartHolder.
     */
    @Override
    public void onEvent(final String eventName, final Object data) {
        if ("FIX_EVENT".equals(eventName)) {
            if (data instanceof FixUpdate) {
                FixUpdate fUpdate = (FixUpdate) data;
                if (fUpdate.getMessage() instanceof ChartList) {
                    final ChartList ch = (ChartList) fUpdate.getMessage();
                    final List<ChartHolder> chartList = (List<ChartHolder>) fUpdate
                            .getObject();
                    if (ch.getRef().longValue() != requestRef) {
                        return;
                    }
                    gotRequest = true;
                    // The event may come in off the FX thread, so the panel change is posted to
                    // it. An empty list gives the no-charts screen.
                    Platform.runLater(() -> {
                        if (chartList.size() == 0) {
                            log.info("Got no charts from server");
                            setNoChartsScreen();
                        } else {
                            UpdateAndMakePanel(chartList);
                        }
                    });
                    return;
                }
            } else if (data instanceof SecurityList) {
                final SecurityList secList = (SecurityList) data;
                Collection<InstrHolder> instruments =
                        FixParserFactory.getInstance().parse(secList);
                for (InstrHolder i : instruments) {
                    //Do nothing
                }
            }
        }
    }

    /**
     * Sets the window title to the instrument symbol only when the title is null or empty, so an
     * existing title is kept. It needs the panel to be in a scene inside a Stage.
     */
    private void changeStageTitle(final InstrHolder i) {
        Platform.runLater(new Runnable() {
            @Override
            public void run() {
                Stage stage = (Stage) mainPanel.getScene().getWindow();
                String title = stage.getTitle();
                if (title == null || "".equals(title)) {
                    stage.setTitle(i.getSymbol());
                }
            }
        });
    }

    @Override
    public Element serialize() {
        Stage stage = (Stage) mainPanel.getScene().getWindow();
        Element el = new Element(XML_NAME);
        if (stage != null) {
            String x = Double.toString(stage.getX());
            String y = Double.toString(stage.getY());
            el.setAttribute(XML_X, x);
            el.setAttribute(XML_Y, y);
        }
        el.setAttribute(XML_INSTR_SYMBOL, symbol);
        return el;
    }

    @Override
    public void deserialize(Element parent) {
        // Reads the chart_controller child of the given parent. A symbol attribute sets the symbol
        // and sends a new chart request. A missing x or y falls back to "0".
        Element el = parent.getChild(XML_NAME);
        if (el != null) {
            Attribute attr = el.getAttribute(XML_INSTR_SYMBOL);
            if (attr != null) {
                symbol = attr.getValue();
                requestCharts(symbol);
            }
            Attribute xAtt = el.getAttribute(XML_X);
            Attribute yAtt = el.getAttribute(XML_Y);
            final String x = xAtt != null ? xAtt.getValue() : "0";
            final String y = yAtt != null ? yAtt.getValue() : "0";
            // Placing the window is posted to the FX thread; a non-numeric coordinate makes
            // Double.parseDouble throw there.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    Stage stage = (Stage) mainPanel.getScene().getWindow();
                    if (stage != null) {
                        double xDbl = Double.parseDouble(x);
                        double yDbl = Double.parseDouble(y);
                        // If either coordinate is negative, both are reset, so x = -8 and y = 120
                        // puts the window at 0, 0.
                        if (xDbl < 0 || yDbl < 0) {
                            xDbl = 0.0;
                            yDbl = 0.0;
                        }
                        stage.setX(xDbl);
                        stage.setY(yDbl);
                    }
                }
            });

        }
    }


    /**
     * Sleeps for milisecondsWait. If no matching ChartList has arrived by then, it closes the
     * window on the FX thread and takes this helper off the event bus and out of the XML serialize
     * queue.
     */
    private class WaitLoadingTask extends TimerTask {
        @Override
        public void run() {
            try {
                Thread.sleep(milisecondsWait);
                if (!gotRequest) {
                    // The panel must already be in a scene, or getScene() returns null here.
                    final Stage stage = (Stage) mainPanel.getScene().getWindow();
                    if (stage != null) {
                        log.info("Waiting for chart of instr with id:" + symbol
                                + " very long, i am closing 8(");
                        Platform.runLater(new Runnable() {
                            @Override
                            public void run() {
                                stage.close();
                                TradeClient.getInstance().getEventBus().removeListener(ChartPanelHelper.this);
                                XmlSerializer.getInstance().removeFromSerializeQueue(ChartPanelHelper.this);
                            }
                        });
                    }
                }
            } catch (InterruptedException e) {
                // An interrupted sleep only prints the stack trace, and the gotRequest check is
                // skipped.
                e.printStackTrace();
            }
        }
    }
}
