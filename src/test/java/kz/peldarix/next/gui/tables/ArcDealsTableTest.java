/*
 * Feeds the archive deals table two trade reports through the event path, one stamped now and one
 * three days back, and checks that only the old one becomes a row. It then opens the archive
 * request form, presses its request button, and expects the table to empty and the form to close.
 */
package kz.peldarix.next.gui.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Date;

import javafx.scene.control.TableView;
import javafx.stage.Stage;

import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.model.domain.DealHolder;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * The archive table shows trade reports of past days only, and a new archive request from
 * the request form clears it for the answer.
 */
@ExtendWith(ApplicationExtension.class)
class ArcDealsTableTest {

    /**
     * One day in milliseconds; 3 * DAY puts ARC_OLD on a past day whatever the current time of
     * day.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    @Start
    void start(Stage stage) {
    }

    @AfterEach
    void closeWindows() throws Exception {
        // Closes the windows a test leaves open, so window and node lookups in the next test find
        // only their own.
        FxToolkit.cleanupStages();
    }

    /**
     * Of the fields set here, the test checks two: the serial, asserted as the row's serial, and
     * TBLARC, shown in the instr column. The time field is the one the two reports differ in, and
     * it decides whether a report counts as today's or a past day's.
     */
    private static ExecutionReport trade(String serial, Date time) {
        ExecutionReport er = new ExecutionReport();
        er.setChar(150, 'F');
        er.setString(17, serial);
        er.setString(37, "5_" + serial);
        er.setString(55, "TBLARC");
        er.setString(1, "ACC1");
        er.setDouble(44, 7.5);
        er.setString(38, "3");
        er.setUtcTimeStamp(60, time);
        return er;
    }

    @Test
    void showsPastDealsAndClearsOnNewRequest(FxRobot robot) {
        ArcDealController c = (ArcDealController) TablesFx.open(robot, "arc-deals.fxml", "title.arcDeals", "deals-table-init");
        TableView<DealHolder> table = c.getTable();
        // Drops the rows loaded when the table opened, so the size checks below count only the two
        // reports fired here.
        robot.interact(() -> table.getItems().clear());

        TablesFx.fire(robot, "FIX_EVENT", trade("ARC_TODAY", new Date()));
        TablesFx.fire(robot, "FIX_EVENT", trade("ARC_OLD", new Date(System.currentTimeMillis() - 3 * DAY)));
        // Both reports have been fired, and only ARC_OLD may pass, so one row is the expected end
        // state.
        TablesFx.waitUntil(() -> table.getItems().size() == 1);
        assertEquals("ARC_OLD", table.getItems().get(0).getSerial());
        assertEquals("TBLARC", TablesFx.cellText(robot, table, 0, "instr"));

        // Opens the form on the FX thread and keeps its Stage, found through #arcForm, for the
        // closed check at the end.
        Stage form = TablesFx.onFx(() -> {
            SceneHelper.showWindow("/kz/peldarix/next/gui/forms/arcPosReqForm.fxml", "title.arcRequest", false, null);
            return (Stage) robot.lookup("#arcForm").query().getScene().getWindow();
        });
        // Clicks the button found by its text from the resource bundle, so the lookup follows the
        // bundle's language.
        robot.clickOn(SceneHelper.RES_BUNDLE.getString("button.request"));
        TablesFx.waitUntil(() -> table.getItems().isEmpty());
        assertFalse(form.isShowing());
    }
}
