/*
 * Exports the orders table to an .xlsx file with ExcelTableExporter and reads the file back with
 * Apache POI to compare it with the table. Each instrument is placed in the shared in-memory
 * storage first, and orders reach the table as execution reports fired on the FIX_EVENT bus. The
 * first test hides two columns on the FX thread before exporting, then expects a sheet named after
 * the orders tab, a title in the first cell, the headers of the visible columns on row 2, and one
 * data row per table item from row 3 on. The second test checks that a swap order's volume is
 * written to the sheet as zero while the order itself keeps its cash quantity.
 */
package kz.peldarix.next.gui.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.stage.Stage;

import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.model.domain.FixUpdateImpl;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.OrderHolder;
import kz.peldarix.next.model.storage.InMemoryStorageImpl;
import kz.peldarix.next.utils.excel.ExcelTableExporter;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.streaming.SXSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * A table exported to .xlsx reads back as the table: title, the visible column headers,
 * and each row's values.
 */
@ExtendWith(ApplicationExtension.class)
class ExcelExportTest {

    /**
     * JUnit gives each test a fresh directory and removes it afterwards, so workbooks written by
     * different tests never collide.
     */
    @TempDir
    File dir;

    @Start
    void start(Stage stage) {
    }

    @AfterEach
    void closeWindows() throws Exception {
        FxToolkit.cleanupStages();
    }

    /**
     * Builds a new, unfilled order, with leaves quantity equal to quantity, inside an execution
     * report with 'I' in field 150 (FIX ExecType Order Status).
     */
    private static FixUpdateImpl<ExecutionReport, OrderHolder> order(String serial, Side side, double price, long qty) {
        ExecutionReport er = new ExecutionReport();
        er.setChar(150, 'I');
        OrderHolder o = new OrderHolder();
        o.setSerial(serial);
        o.setInstr("TBLXLS");
        o.setAcc("ACC1");
        o.setSide(side);
        o.setPrice(price);
        o.setQty(qty);
        o.setLeavesQty(qty);
        o.setStatus(OrderStatus.NEW);
        o.setCreationTime(new Date());
        return new FixUpdateImpl<>(er, o);
    }

    @Test
    void exportedSheetMatchesVisibleColumnsAndRows(FxRobot robot) throws Exception {
        InstrHolder instr = new InstrHolder();
        instr.setSymbol("TBLXLS");
        instr.setPricePrecision(2);
        InMemoryStorageImpl.getInstance().put(instr);
        OrderController c = (OrderController) TablesFx.open(robot, "orders.fxml", "title.orders", "orders-table-init");
        TableView<OrderHolder> table = TablesFx.table(c.getMyStage(), "table");
        TablesFx.fire(robot, "FIX_EVENT", order("8_1", Side.BUY, 12.5, 10));
        TablesFx.fire(robot, "FIX_EVENT", order("8_2", Side.SELL, 13.25, 20));
        // Counts only this test's instrument, because the shared storage may already hold orders
        // from other tests.
        TablesFx.waitUntil(() -> table.getItems().stream().filter(o -> "TBLXLS".equals(o.getInstr())).count() == 2);

        List<TableColumn<OrderHolder, ?>> shown = new ArrayList<>();
        // Columns are changed on the FX thread. The shown list is built in the same pass, after
        // hiding, so it holds the visible columns in table order, and the sheet's columns are
        // compared against that order.
        robot.interact(() -> {
            for (TableColumn<OrderHolder, ?> col : table.getColumns()) {
                if ("status".equals(col.getId()) || "creationTime".equals(col.getId())) {
                    col.setVisible(false);
                }
                if (col.isVisible()) {
                    shown.add(col);
                }
            }
        });

        File file = new File(dir, "orders.xlsx");
        // The streaming workbook is written to disk and then reopened as a regular XSSFWorkbook,
        // so the checks read the file as written, not the in-memory workbook.
        SXSSFWorkbook out = new SXSSFWorkbook();
        new ExcelTableExporter(table).createExcelWorkSheet(out);
        try (FileOutputStream os = new FileOutputStream(file)) {
            out.write(os);
        }

        try (XSSFWorkbook in = new XSSFWorkbook(new FileInputStream(file))) {
            Sheet sheet = in.getSheetAt(0);
            String tab = SceneHelper.RES_BUNDLE.getString("tab.orders");
            assertEquals(tab, sheet.getSheetName());
            // The title cell joins the export title and the lowercased tab name with one space;
            // for example, a tab named Orders gives the export title followed by " orders".
            assertEquals(SceneHelper.RES_BUNDLE.getString("title.exportTable") + " " + tab.toLowerCase(),
                    sheet.getRow(0).getCell(0).getStringCellValue());
            // Headers are read from row 2. getLastCellNum is one past the last cell index, so it
            // equals the number of visible columns when there are no extra cells.
            Row head = sheet.getRow(2);
            assertEquals(shown.size(), head.getLastCellNum());
            for (int i = 0; i < shown.size(); i++) {
                assertEquals(shown.get(i).getText(), head.getCell(i).getStringCellValue());
            }
            // Table item r is compared with sheet row 3 + r, so the export must keep the table's
            // current row order; expected values come from each column's own cell value factory.
            for (int r = 0; r < table.getItems().size(); r++) {
                OrderHolder o = table.getItems().get(r);
                Row row = sheet.getRow(3 + r);
                for (int i = 0; i < shown.size(); i++) {
                    Object value = shown.get(i).getCellObservableValue(o).getValue();
                    Cell cell = row.getCell(i);
                    // Numbers are compared as doubles within 1e-9, sides as their localized label,
                    // and strings directly; values of any other type are not checked.
                    if (value instanceof Number) {
                        assertEquals(((Number) value).doubleValue(), cell.getNumericCellValue(), 1e-9, shown.get(i).getId());
                    } else if (value instanceof Side) {
                        assertEquals(SceneHelper.RES_BUNDLE.getString("label.side." + value.toString().toLowerCase()), cell.getStringCellValue());
                    } else if (value instanceof String) {
                        assertEquals(value, cell.getStringCellValue(), shown.get(i).getId());
                    }
                }
            }
        }
    }

    @Test
    void swapOrderVolumeIsExportedAsZeroAndKeptInTheTable(FxRobot robot) throws Exception {
        InstrHolder instr = new InstrHolder();
        // Per the test's name, an order on this instrument counts as a swap order; no price
        // precision is set for it.
        instr.setSymbol("TBLXLS_1_7");
        InMemoryStorageImpl.getInstance().put(instr);
        OrderController c = (OrderController) TablesFx.open(robot, "orders.fxml", "title.orders", "orders-table-init");
        TableView<OrderHolder> table = TablesFx.table(c.getMyStage(), "table");
        FixUpdateImpl<ExecutionReport, OrderHolder> swap = order("8_3", Side.BUY, 1.5, 10);
        swap.getObject().setInstr("TBLXLS_1_7");
        swap.getObject().setCashQty(500.0);
        TablesFx.fire(robot, "FIX_EVENT", swap);
        TablesFx.waitUntil(() -> table.getItems().contains(swap.getObject()));

        File file = new File(dir, "swap.xlsx");
        SXSSFWorkbook out = new SXSSFWorkbook();
        new ExcelTableExporter(table).createExcelWorkSheet(out);
        try (FileOutputStream os = new FileOutputStream(file)) {
            out.write(os);
        }

        // Exporting must not change the order held by the table: its cash quantity is still 500
        // even though the sheet holds 0.
        assertEquals(500.0, swap.getObject().getCashQty());
        List<TableColumn<OrderHolder, ?>> shown = new ArrayList<>();
        table.getColumns().stream().filter(TableColumn::isVisible).forEach(shown::add);
        // Locates the volume column by its position among the visible columns, which is the column
        // order the export follows, as the first test checks.
        int volume = shown.indexOf(table.getColumns().stream().filter(col -> "cashQty".equals(col.getId())).findFirst().get());
        try (XSSFWorkbook in = new XSSFWorkbook(new FileInputStream(file))) {
            // Data rows start at sheet row 3, so the swap's row is 3 plus its index in the table.
            Row row = in.getSheetAt(0).getRow(3 + table.getItems().indexOf(swap.getObject()));
            assertEquals(0.0, row.getCell(volume).getNumericCellValue());
        }
    }
}
