/*
 * Checks the chart window on a session logged in by TradingSession.start. Opened for an
 * instrument, the window first shows a year line chart with an area chart of volume. The by-days
 * button replaces these with a candlestick chart and a volume bar chart of at most 60 days. A
 * second test restores a chart from a saved layout element and checks that serialize writes the
 * same symbol back. Windows are opened through WaitForAsyncUtils.asyncFx, so SceneHelper runs on
 * the FX thread and its helper reaches the test thread.
 */
package kz.peldarix.next.gui.forms;

import static kz.peldarix.next.gui.forms.TradingSession.bundle;
import static kz.peldarix.next.gui.forms.TradingSession.instr;
import static kz.peldarix.next.gui.forms.TradingSession.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.chart.AreaChart;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.LineChart;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Rectangle;
import javafx.stage.Stage;

import kz.peldarix.next.gui.forms.chart.CandleStickChart;
import kz.peldarix.next.gui.forms.chart.ChartPanelHelper;
import kz.peldarix.next.gui.helpers.SceneHelper;

import org.jdom2.Element;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Chart window: ChartListRequest to the exchange stand-in, then price and volume charts
 * of its deals through ChartPanelHelper and ChartController.
 */
@ExtendWith(ApplicationExtension.class)
class ChartTest {

    @BeforeAll
    static void login() throws Exception {
        TradingSession.start();
    }

    @Start
    void start(Stage stage) {
        // the chart opens its own window
    }

    /**
     * Returns the first direct child of the given type, or null; nested nodes are not searched.
     */
    private static <T extends Node> T child(Pane panel, Class<T> type) {
        for (Node n : panel.getChildren()) {
            if (type.isInstance(n)) {
                return type.cast(n);
            }
        }
        return null;
    }

    @Test
    void chartOfTheDealsShowsYearLineThenCandlesAndVolume(FxRobot robot) throws Exception {
        // get() blocks until the FX thread has built the window and returned its helper.
        ChartPanelHelper helper = WaitForAsyncUtils.asyncFx(() -> (ChartPanelHelper) SceneHelper.showChart(instr("ALFA"))).get();
        Pane panel = helper.getChartsPanel();
        // The charts come after the history answer, so the panel is polled until the line chart
        // appears.
        waitFor(() -> child(panel, LineChart.class) != null);
        LineChart<?, ?> year = child(panel, LineChart.class);
        assertTrue(child(panel, AreaChart.class) != null, "no year volume chart");
        // Number of days in the first series of the year chart; the candle count below is derived
        // from it.
        int days = year.getData().get(0).getData().size();
        assertTrue(days > 1, "the stand-in's history gives more than one day");

        HBox top = child(panel, HBox.class);
        // The by-days button is taken by position, as the second node of the top HBox.
        Button byDays = (Button) top.getChildren().get(1);
        // The label is a format string with the day count, 60, filled in.
        assertEquals(String.format(bundle().getString("button.by.days"), 60), byDays.getText());
        robot.clickOn(byDays);
        waitFor(() -> child(panel, CandleStickChart.class) != null);
        CandleStickChart candles = child(panel, CandleStickChart.class);
        BarChart<?, ?> volume = child(panel, BarChart.class);
        assertTrue(child(panel, LineChart.class) == null, "the year chart stays");

        // At most 60 days are shown: 40 days of history give 40 candles and 40 bars, 90 days give
        // 60 of each.
        int shown = Math.min(days, 60);
        assertEquals(shown, candles.getData().get(0).getData().size());
        assertEquals(shown, volume.getData().get(0).getData().size());
        // every candle is laid out: a body of some height inside the plot
        candles.getData().get(0).getData().forEach(item -> {
            // Each candle's node is a Group whose second child is its body; a zero width or a
            // negative y means the candle was not laid out.
            Rectangle body = (Rectangle) ((Group) item.getNode()).getChildren().get(1);
            assertTrue(body.getHeight() >= 1 && body.getWidth() > 0 && body.getY() >= 0, "candle not drawn: " + item.getXValue());
        });
    }

    @Test
    void chartRestoredFromTheLayoutShowsAndSavesItsSymbol() throws Exception {
        // Same shape as serialize writes: a window element holding a chart_controller with
        // instr_symbol.
        Element saved = new Element("window").addContent(new Element("chart_controller").setAttribute("instr_symbol", "ALFA"));
        ChartPanelHelper helper = WaitForAsyncUtils.asyncFx(() -> {
            // Opened without an instrument, as a layout restore does, then filled by deserialize
            // in the same FX task.
            ChartPanelHelper restored = (ChartPanelHelper) SceneHelper.showChart(null);
            restored.deserialize(saved);
            return restored;
        }).get();
        waitFor(() -> child(helper.getChartsPanel(), LineChart.class) != null);
        // serialize also runs on the FX thread, and its attribute must equal the restored symbol.
        assertEquals("ALFA", WaitForAsyncUtils.asyncFx(helper::serialize).get().getAttributeValue("instr_symbol"));
    }
}
