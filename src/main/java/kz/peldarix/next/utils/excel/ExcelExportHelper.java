/*
 * Exports one or more JavaFX tables into a single .xlsx workbook, one sheet per table, after the
 * user picks a target file in a save dialog. If the dialog is cancelled, nothing is written.
 */
package kz.peldarix.next.utils.excel;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javafx.scene.control.TableView;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import kz.peldarix.next.gui.helpers.SceneHelper;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

public class ExcelExportHelper {
    private static FileChooser.ExtensionFilter XLSX_FILTER = new FileChooser.ExtensionFilter("Файлы Excel", "*.xlsx");

    //export all
    public static void exportToExcelFile(String windowTitle, Stage stage, TableView... tables) {

        File file = SceneHelper.saveAsWindow(windowTitle, XLSX_FILTER, stage);

        // A null file means the dialog was cancelled.
        if (file != null) {
            // SXSSF is POI's streaming workbook; it keeps a window of rows in memory and spills
            // the rest to temporary files.
            SXSSFWorkbook workbook = new SXSSFWorkbook();

            for (TableView table : tables) {
                // Every table adds its sheet to the same workbook, so passing no tables writes an
                // empty workbook.
                ExcelTableExporter excelExp = new ExcelTableExporter(table);
                excelExp.createExcelWorkSheet(workbook);
            }

            if (workbook != null)
                writeExcelFile(file, workbook);
        }
    }


    /**
     * A write failure is only printed, so the caller cannot tell that the file is incomplete.
     * The workbook's temporary files are deleted afterwards either way.
     */
    private static void writeExcelFile(File file, SXSSFWorkbook workbook) {
        // Try-with-resources closes the stream before dispose runs.
        try (FileOutputStream out = new FileOutputStream(file)) {
            workbook.write(out);
        } catch (IOException e) {
            e.printStackTrace();
        }
        workbook.dispose();
    }
}
