/*
 * Drives the day positions window by firing account reports through the event path, and finds its
 * tables by scanning the window and sorting them from top to bottom. One test checks that each
 * settlement day gets its own table, that the bottom table holds the latest day with a date label,
 * and that zeroing a position removes its row. Other tests fill a restored window from storage
 * before it opens, keep a far date's label across a locale change, and fire a zeroed day between
 * live days in both the menu window and the restored one. The last test checks that the position
 * deals menu lists only the account's own deals. Every test uses its own account name, so counting
 * rows by account ignores positions that other tests leave in the shared in-memory storage.
 */
package kz.peldarix.next.gui.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import kz.peldarix.fix.messages.DayPositionReport;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.DayPositionHolder;
import kz.peldarix.next.model.domain.DealHolder;
import kz.peldarix.next.model.domain.FixUpdateImpl;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * Day-position reports fill one table per settlement day, latest day in the last table;
 * a zeroed position leaves its table. The date-panel window that a saved layout restores fills
 * from storage.
 */
@ExtendWith(ApplicationExtension.class)
class DayPositionsTableTest {

    /**
     * Unused stage: each test opens its window itself.
     */
    @Start
    void start(Stage stage) {
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxToolkit.cleanupStages();
    }

    /**
     * Midnight at the start of today plus the given number of days, in the system zone; for
     * example, day(1) is the start of tomorrow, which matches the date-only label format checked
     * below.
     */
    private static Date day(int plus) {
        return Date.from(LocalDate.now().plusDays(plus).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Sell is always 0 and net equals buy, so passing buy 0 builds the zeroed position that
     * removes a row.
     */
    private static DayPositionHolder pos(String acc, String curr, Date day, double buy) {
        DayPositionHolder p = new DayPositionHolder();
        p.setAcc(acc);
        p.setMemberName("Member");
        p.setCurrencyName(curr);
        p.setSettlementPosDate(day);
        p.setBuyPos(buy);
        p.setSellPos(0);
        p.setNetPos(buy);
        return p;
    }

    /**
     * Names the account after the first position, so all positions passed should share one
     * account, and a call with none fails on positions[0]. The report object is empty, and the
     * positions travel only inside the account.
     */
    private static FixUpdateImpl<DayPositionReport, AccountHolder> report(DayPositionHolder... positions) {
        AccountHolder acc = new AccountHolder();
        acc.setName(positions[0].getAcc());
        for (DayPositionHolder p : positions) {
            acc.addDayPosition(p);
        }
        return new FixUpdateImpl<>(new DayPositionReport(), acc);
    }

    /**
     * Finds the window by its localized title; get() fails the test if no such window is showing,
     * and if two are showing, the first found is taken.
     */
    private static Stage window(FxRobot robot) {
        String title = SceneHelper.RES_BUNDLE.getString("title.dayPositions");
        return TablesFx.onFx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && title.equals(((Stage) w).getTitle())).findFirst().get());
    }

    @SuppressWarnings("unchecked")
    private static List<TableView<DayPositionHolder>> tables(FxRobot robot, Stage stage) {
        return (List<TableView<DayPositionHolder>>) (List<?>) robot.from(stage.getScene().getRoot())
                .lookup(".table-view").queryAllAs(TableView.class).stream().sorted((a, b) ->
                        Double.compare(a.localToScene(0, 0).getY(), b.localToScene(0, 0).getY()))
                .collect(java.util.stream.Collectors.toList());
    }

    /**
     * Counts the account's rows across all tables of the window.
     */
    private static long rows(FxRobot robot, Stage stage, String acc) {
        return tables(robot, stage).stream().flatMap(t -> t.getItems().stream()).filter(p -> acc.equals(p.getAcc())).count();
    }

    @Test
    void reportsFillOneTablePerSettlementDay(FxRobot robot) {
        TablesFx.open(robot, "dayPositions.fxml", "title.dayPositions", "day_positions-table-init");
        Stage stage = window(robot);

        // USD for today and KZT for tomorrow give two rows in two day tables.
        TablesFx.fire(robot, "FIX_EVENT", report(pos("TBLDP", "USD", day(0), 100), pos("TBLDP", "KZT", day(1), 200)));
        TablesFx.waitUntil(() -> rows(robot, stage, "TBLDP") == 2);
        List<TableView<DayPositionHolder>> tables = tables(robot, stage);
        TableView<DayPositionHolder> last = tables.get(tables.size() - 1);
        assertTrue(last.getItems().stream().anyMatch(p -> "TBLDP".equals(p.getAcc()) && "KZT".equals(p.getCurrencyName())));
        // The date label is expected to be the first child of the pane that holds the table.
        Label label = (Label) ((Pane) last.getParent()).getChildren().get(0);
        assertEquals(new SimpleDateFormat("dd MMMM, EEEE", SceneHelper.RES_BUNDLE.getLocale()).format(day(1)), label.getText());

        // Zeroing the USD position should leave only the KZT row.
        TablesFx.fire(robot, "FIX_EVENT", report(pos("TBLDP", "USD", day(0), 0)));
        TablesFx.waitUntil(() -> rows(robot, stage, "TBLDP") == 1);
    }

    @Test
    void restoredDatePanelWindowFillsFromStorage(FxRobot robot) {
        // Put into storage before the window opens, so any rows it shows must come from storage
        // and not from an event.
        AccountHolder acc = report(pos("TBLDPS", "EUR", day(1), 300)).getObject();
        InMemoryStorageImpl.getInstance().put(acc);

        robot.interact(() -> SceneHelper.showWindow(1000, 400, true, null, "day_positions-table-init"));
        Stage stage = window(robot);
        TablesFx.waitUntil(() -> tables(robot, stage).stream()
                .anyMatch(t -> t.getItems().stream().anyMatch(p -> "TBLDPS".equals(p.getAcc()))));
        // The window is expected to be at least as wide as the 1000 passed to showWindow.
        assertTrue(stage.getScene().getWidth() >= 1000);
    }

    @Test
    void nextYearsDayIsShownAndKeepsItsDateWhenTheLocaleChanges(FxRobot robot) {
        DayPositionController c = (DayPositionController) TablesFx.open(robot, "dayPositions.fxml", "title.dayPositions", "day_positions-table-init");
        Stage stage = window(robot);
        // A date almost a year ahead, far beyond the near days used by the other tests.
        Date nextYear = Date.from(LocalDate.now().plusYears(1).minusDays(1).atStartOfDay(ZoneId.systemDefault()).toInstant());

        TablesFx.fire(robot, "FIX_EVENT", report(pos("TBLDPY", "USD", nextYear, 100)));
        TablesFx.waitUntil(() -> rows(robot, stage, "TBLDPY") == 1);
        TableView<DayPositionHolder> table = tables(robot, stage).stream().filter(t -> !t.getItems().isEmpty()
                && "TBLDPY".equals(t.getItems().get(0).getAcc())).findFirst().get();
        Label label = (Label) ((Pane) table.getParent()).getChildren().get(0);
        String shown = new SimpleDateFormat("dd MMMM, EEEE", SceneHelper.RES_BUNDLE.getLocale()).format(nextYear);
        assertEquals(shown, label.getText());

        // Reapplies the same bundle; the label must still show the same formatted date afterwards.
        robot.interact(() -> c.onChangeLocale(SceneHelper.RES_BUNDLE));
        TablesFx.waitUntil(() -> shown.equals(label.getText()), label::getText);
    }

    @Test
    void aZeroedDayLeavesNoGapForTheDaysAfterIt(FxRobot robot) {
        // the window opened from the menu, then the one a saved layout restores
        TablesFx.open(robot, "dayPositions.fxml", "title.dayPositions", "day_positions-table-init");
        Stage stage = window(robot);
        // Two live days for the account, then the later of them is zeroed, then two more days
        // follow; USD, KZT and RUB should remain as three rows.
        TablesFx.fire(robot, "FIX_EVENT", report(pos("TBLGAP", "USD", day(1), 100), pos("TBLGAP", "EUR", day(2), 100)));
        TablesFx.fire(robot, "FIX_EVENT", report(pos("TBLGAP", "EUR", day(2), 0)));
        TablesFx.fire(robot, "FIX_EVENT", report(pos("TBLGAP", "KZT", day(3), 100), pos("TBLGAP", "RUB", day(4), 100)));
        TablesFx.waitUntil(() -> rows(robot, stage, "TBLGAP") == 3);

        // Closes the first window through a close request, as a user would, so window() below
        // finds the restored window and not this one.
        robot.interact(() -> stage.fireEvent(new javafx.stage.WindowEvent(stage, javafx.stage.WindowEvent.WINDOW_CLOSE_REQUEST)));
        robot.interact(() -> SceneHelper.showWindow(1000, 400, true, null, null));
        Stage restored = window(robot);
        // The same sequence in the restored window under a new account, ending at day 3, so two
        // rows remain: USD and KZT.
        TablesFx.fire(robot, "FIX_EVENT", report(pos("TBLGAPR", "USD", day(1), 100), pos("TBLGAPR", "EUR", day(2), 100)));
        TablesFx.fire(robot, "FIX_EVENT", report(pos("TBLGAPR", "EUR", day(2), 0)));
        TablesFx.fire(robot, "FIX_EVENT", report(pos("TBLGAPR", "KZT", day(3), 100)));
        TablesFx.waitUntil(() -> rows(robot, restored, "TBLGAPR") == 2);
    }

    @Test
    void positionDealsAreTheAccountsOwn(FxRobot robot) {
        // Both deals share the same instrument and day; only own gets TBLDPD as its buy account,
        // which is what should put it in the position's deal list.
        DealHolder own = DealsTableTest.deal("TDP_1", "REGULAR_DEAL", "9_41", day(2));
        DealHolder other = DealsTableTest.deal("TDP_2", "REGULAR_DEAL", "9_42", day(2));
        own.setInstr("USDKZT_TOD");
        own.setBuyAcc("TBLDPD");
        other.setInstr("USDKZT_TOD");
        InMemoryStorageImpl.getInstance().put(own);
        InMemoryStorageImpl.getInstance().put(other);
        robot.interact(() -> SceneHelper.showWindow(1000, 400, true, null, null));
        Stage stage = window(robot);
        TablesFx.fire(robot, "FIX_EVENT", report(pos("TBLDPD", "USD", day(2), 100)));
        TablesFx.waitUntil(() -> rows(robot, stage, "TBLDPD") == 1);
        TableView<DayPositionHolder> table = tables(robot, stage).stream().filter(t -> !t.getItems().isEmpty()).findFirst().get();

        String showDeals = SceneHelper.RES_BUNDLE.getString("menu.showPositionDeals");
        MenuItem item = table.getContextMenu().getItems().stream().filter(i -> showDeals.equals(i.getText())).findFirst().get();
        // Selects the row and fires the menu item in one FX call, so the item acts on that
        // selection.
        robot.interact(() -> {
            table.getSelectionModel().select(0);
            item.fire();
        });
        String title = SceneHelper.RES_BUNDLE.getString("title.dealsFor");
        // Finds the deals window by the localized title prefix; the test expects the full title to
        // extend that prefix.
        Stage deals = TablesFx.onFx(() -> (Stage) Window.getWindows().stream()
                .filter(w -> w instanceof Stage && ((Stage) w).getTitle().startsWith(title)).findFirst().get());
        TableView<DealHolder> dealsTable = TablesFx.table(deals, "table");
        assertTrue(dealsTable.getItems().contains(own));
        assertFalse(dealsTable.getItems().contains(other));
    }
}
