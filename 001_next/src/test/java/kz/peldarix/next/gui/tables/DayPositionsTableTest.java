package kz.peldarix.next.gui.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.TableView;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;
import javafx.stage.Window;

import kz.peldarix.fix.messages.DayPositionReport;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.DayPositionHolder;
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
 * Job 13: day-position reports fill one table per settlement day, latest day in the last table;
 * a zeroed position leaves its table. The date-panel window that a saved layout restores fills
 * from storage.
 */
@ExtendWith(ApplicationExtension.class)
class DayPositionsTableTest {

    @Start
    void start(Stage stage) {
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxToolkit.cleanupStages();
    }

    private static Date day(int plus) {
        return Date.from(LocalDate.now().plusDays(plus).atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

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

    private static FixUpdateImpl<DayPositionReport, AccountHolder> report(DayPositionHolder... positions) {
        AccountHolder acc = new AccountHolder();
        acc.setName(positions[0].getAcc());
        for (DayPositionHolder p : positions) {
            acc.addDayPosition(p);
        }
        return new FixUpdateImpl<>(new DayPositionReport(), acc);
    }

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

    private static long rows(FxRobot robot, Stage stage, String acc) {
        return tables(robot, stage).stream().flatMap(t -> t.getItems().stream()).filter(p -> acc.equals(p.getAcc())).count();
    }

    @Test
    void reportsFillOneTablePerSettlementDay(FxRobot robot) {
        TablesFx.open(robot, "dayPositions.fxml", "title.dayPositions", "day_positions-table-init");
        Stage stage = window(robot);

        TablesFx.fire(robot, "FIX_EVENT", report(pos("TBLDP", "USD", day(0), 100), pos("TBLDP", "KZT", day(1), 200)));
        TablesFx.waitUntil(() -> rows(robot, stage, "TBLDP") == 2);
        List<TableView<DayPositionHolder>> tables = tables(robot, stage);
        TableView<DayPositionHolder> last = tables.get(tables.size() - 1);
        assertTrue(last.getItems().stream().anyMatch(p -> "TBLDP".equals(p.getAcc()) && "KZT".equals(p.getCurrencyName())));
        Label label = (Label) ((Pane) last.getParent()).getChildren().get(0);
        assertEquals(new SimpleDateFormat("dd MMMM, EEEE", SceneHelper.RES_BUNDLE.getLocale()).format(day(1)), label.getText());

        TablesFx.fire(robot, "FIX_EVENT", report(pos("TBLDP", "USD", day(0), 0)));
        TablesFx.waitUntil(() -> rows(robot, stage, "TBLDP") == 1);
    }

    @Test
    void restoredDatePanelWindowFillsFromStorage(FxRobot robot) {
        AccountHolder acc = report(pos("TBLDPS", "EUR", day(1), 300)).getObject();
        InMemoryStorageImpl.getInstance().put(acc);

        robot.interact(() -> SceneHelper.showWindow(1000, 400, true, null, "day_positions-table-init"));
        Stage stage = window(robot);
        TablesFx.waitUntil(() -> tables(robot, stage).stream()
                .anyMatch(t -> t.getItems().stream().anyMatch(p -> "TBLDPS".equals(p.getAcc()))));
        assertTrue(stage.getScene().getWidth() >= 1000);
    }
}
