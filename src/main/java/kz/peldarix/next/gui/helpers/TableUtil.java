package kz.peldarix.next.gui.helpers;

import javafx.application.Platform;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.WindowEvent;

import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.gui.xml.XmlSerializer;

import org.apache.log4j.Logger;

/**
 * Общая настройка колонок таблиц
 */
public class TableUtil {

    private static final Logger log = Logger.getLogger(TableUtil.class);

    /**
     * Binds the column to the holder property of that name and draws it with a new cell of the given
     * class for each cell. The value factory stays a PropertyValueFactory, because DateCell and the
     * Excel exporter read the property name back from it. The cell class needs a public no-arg
     * constructor.
     */
    @SuppressWarnings("unchecked")
    public static void installColumn(TableColumn column, String property, Class<? extends TableCell> cellClass) {
        column.setCellValueFactory(new PropertyValueFactory<>(property));
        column.setCellFactory(col -> {
            try {
                return cellClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                log.error("Can not create cell " + cellClass.getName() + ": " + e.getMessage());
                return new TableCell();
            }
        });
    }

    /**
     * Runs release once the window showing the table is closed: hidden and taken off the save
     * list, as the close paths do. The lock only hides the window, so it releases nothing.
     */
    public static void releaseWhenClosed(TableView<?> table, XmlSerializable owner, Runnable release) {
        table.sceneProperty().addListener((o, oldScene, scene) -> {
            if (scene != null) scene.windowProperty().addListener((w, oldWin, win) -> {
                if (win != null) win.addEventHandler(WindowEvent.WINDOW_HIDDEN, e -> Platform.runLater(() -> {
                    if (!XmlSerializer.getInstance().getElementsToSerialize().contains(owner)) {
                        release.run();
                    }
                }));
            });
        });
    }
}
