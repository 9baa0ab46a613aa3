package kz.peldarix.next.gui.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;

import javafx.scene.control.TableView;
import javafx.stage.Stage;

import kz.peldarix.fix.messages.PositionReport;
import kz.peldarix.next.model.domain.AccountHolder;
import kz.peldarix.next.model.domain.FixUpdateImpl;
import kz.peldarix.next.model.domain.PositionHolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * Job 12: position reports add a row per account position (instrument and money) and update it
 * in place.
 */
@ExtendWith(ApplicationExtension.class)
class PositionsTableTest {

    @Start
    void start(Stage stage) {
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxToolkit.cleanupStages();
    }

    private static PositionHolder pos(PositionHolder.PosType type, String code, double current) {
        PositionHolder p = new PositionHolder();
        p.setType(type);
        p.setAccount("TBLACC");
        p.setExtCode(code);
        p.setSymbol(code);
        p.setCurrent(current);
        return p;
    }

    private static FixUpdateImpl<PositionReport, AccountHolder> report(double instrQty, double money) {
        AccountHolder acc = new AccountHolder();
        acc.setName("TBLACC");
        acc.addPosition(pos(PositionHolder.PosType.INSTRUMENT, "TBLPOS", instrQty));
        acc.addMoneyPosition(pos(PositionHolder.PosType.MONEY, "KZT", money));
        return new FixUpdateImpl<>(new PositionReport(), acc);
    }

    @Test
    void positionReportsAddAndUpdateRows(FxRobot robot) {
        PositionController c = (PositionController) TablesFx.open(robot, "positions.fxml", "title.positions", "positions-table-init");
        Stage stage = c.getMyStage();
        TableView<PositionHolder> table = TablesFx.table(stage, "table");
        int before = table.getItems().size();

        TablesFx.fire(robot, "FIX_EVENT", report(50, 1000));
        TablesFx.waitUntil(() -> table.getItems().size() == before + 2);
        PositionHolder instrRow = table.getItems().stream().filter(p -> "TBLPOS".equals(p.getSymbol())).findFirst().get();

        TablesFx.fire(robot, "FIX_EVENT", report(60, 900));
        TablesFx.waitUntil(() -> instrRow.getCurrent() == 60.0);
        assertEquals(before + 2, table.getItems().size());
        int row = table.getItems().indexOf(instrRow);
        TablesFx.waitUntil(() -> TablesFx.cellText(robot, table, row, "current") != null
                && TablesFx.cellText(robot, table, row, "current").startsWith("60"));
        TablesFx.waitUntil(() -> stage.getTitle().endsWith(": " + (before + 2)));
    }
}
