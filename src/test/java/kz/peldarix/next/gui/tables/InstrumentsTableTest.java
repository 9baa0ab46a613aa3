/*
 * Drives one instruments window through several steps. A security list fired from a non-FX thread
 * adds rows, and a market-data refresh updates a price cell. Ctrl+F followed by typing filters the
 * rows and Escape restores them, the column header's context menu hides a column, and the table's
 * context menu copies rows to the system clipboard. A list listener records, for each change to
 * the items, whether it ran on the FX application thread, and every step waits for its visible
 * result before the next step starts.
 */
package kz.peldarix.next.gui.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import kz.peldarix.next.TradeClient;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.model.domain.FixUpdateImpl;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.QuoteHolder;
import kz.peldarix.next.utils.FormatUtil;
import kz.peldarix.fix.messages.MDIncRefresh;
import kz.peldarix.fix.messages.SecurityList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * The instruments table fills from the security list, follows market data, filters with
 * Ctrl+F, hides a column from the header menu and copies its rows to the clipboard.
 */
@ExtendWith(ApplicationExtension.class)
class InstrumentsTableTest {

    @Start
    void start(Stage stage) {
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxToolkit.cleanupStages();
    }

    /**
     * A price precision of 2 is what the bestBuyPrice check below formats its expected text with.
     */
    private static InstrHolder instr(String symbol) {
        InstrHolder i = new InstrHolder();
        i.setSymbol(symbol);
        i.setPricePrecision(2);
        return i;
    }

    @Test
    void fillsFiltersHidesAndCopies(FxRobot robot) throws Exception {
        InstrumentController c = (InstrumentController) TablesFx.open(robot, "instruments.fxml", "title.instruments", "instruments-table-update");
        Stage stage = c.getMyStage();
        TableView<InstrHolder> table = TablesFx.table(stage, "table");
        int before = table.getItems().size();
        List<Boolean> changedOnFx = new CopyOnWriteArrayList<>();
        // Attached on the FX thread before any event is fired; the list is a CopyOnWriteArrayList
        // because the listener writes to it on one thread while the test reads it on another.
        robot.interact(() -> table.getItems().addListener((ListChangeListener<InstrHolder>) ch -> changedOnFx.add(Platform.isFxApplicationThread())));

        // The security list comes on the FIX thread, as the trading client fires it.
        SecurityList list = new SecurityList();
        list.setInt(560, 0);
        // Firing from a separate thread and joining it leaves the hand-off to the FX thread to the
        // event bus, which the listener then checks.
        Thread fix = new Thread(() -> TradeClient.getInstance().getEventBus().fireOnEvent("FIX_EVENT",
                new FixUpdateImpl<>(list, Arrays.asList(instr("TBLAAA"), instr("TBLBBB")))));
        fix.start();
        fix.join();
        TablesFx.waitUntil(() -> table.getItems().size() == before + 2);
        assertFalse(changedOnFx.contains(false));
        InstrHolder aaa = table.getItems().stream().filter(i -> "TBLAAA".equals(i.getSymbol())).findFirst().get();
        // Row numbers continue after the existing rows: TBLAAA, first in the list, gets before +
        // 1.
        assertEquals(Integer.valueOf(before + 1), aaa.getNumber());
        // The window title ends with ": " and the row count; for example, with three rows already
        // present it ends with ": 5".
        TablesFx.waitUntil(() -> stage.getTitle().endsWith(": " + (before + 2)));

        InstrHolder md = instr("TBLBBB");
        md.getQuotes().add(new QuoteHolder(101.5, 10, QuoteHolder.Type.BUY, "TBLBBB"));
        // The update carries only a buy quote of 101.5 for TBLBBB, which must appear as the best
        // buy price on that symbol's existing row.
        TablesFx.fire(robot, "FIX_EVENT", new FixUpdateImpl<>(new MDIncRefresh(), Collections.singletonList(md)));
        int row = table.getItems().indexOf(table.getItems().stream().filter(i -> "TBLBBB".equals(i.getSymbol())).findFirst().get());
        // The second supplier reports both the cell text and the value held in the row, for the
        // failure message.
        TablesFx.waitUntil(() -> FormatUtil.format(101.5, 2).equals(TablesFx.cellText(robot, table, row, "bestBuyPrice")),
                () -> TablesFx.cellText(robot, table, row, "bestBuyPrice") + " " + table.getItems().get(row).getBestBuyPrice());

        robot.clickOn(table).press(KeyCode.CONTROL, KeyCode.F).release(KeyCode.F, KeyCode.CONTROL);
        robot.write("bbb");
        // Typing "bbb" matches TBLBBB despite the different case and leaves exactly one row.
        TablesFx.waitUntil(() -> table.getItems().size() == 1);
        assertEquals("TBLBBB", table.getItems().get(0).getSymbol());
        robot.press(KeyCode.ESCAPE).release(KeyCode.ESCAPE);
        TablesFx.waitUntil(() -> table.getItems().size() == before + 2);

        TableColumn<InstrHolder, ?> lastVol = table.getColumns().stream()
                .filter(col -> "lastDealVol".equals(col.getId())).findFirst().get();
        // The header node is found by the column id, and its menu item by the column's display
        // text.
        robot.rightClickOn(robot.lookup(".column-header").match(n -> "lastDealVol".equals(n.getId())).queryAs(javafx.scene.Node.class));
        TablesFx.clickMenuItem(robot, lastVol.getText());
        TablesFx.waitUntil(() -> !lastVol.isVisible());
        assertFalse(lastVol.isVisible());

        robot.rightClickOn(table);
        TablesFx.clickMenuItem(robot, SceneHelper.RES_BUNDLE.getString("menu.copyToClipboard"));
        // The system clipboard is read on the FX thread, because JavaFX only allows clipboard
        // access there.
        String copied = TablesFx.onFx(() -> Clipboard.getSystemClipboard().getString());
        // Rows are copied as tab-separated text, and TBLBBB must be followed directly by its 101.5
        // price.
        assertTrue(copied.contains("TBLAAA\t") && copied.contains("TBLBBB\t101.5\t"), copied);
    }
}
