/*
 * Shows the local subaccount dictionary in an editable, filterable table and keeps it in step with
 * the dictionary file. initialize builds the rows from ParseLocalAccDic's subaccount set. Adding
 * through doChange, editing an owner and deleting a row each rewrite the file as "number=owner"
 * lines, call ParseLocalAccDic.fillSubAccounts and fire "update-subAcc-dictionary" on the event
 * bus. This controller also listens for that event and answers it by rebuilding its rows.
 * masterData is the one list shared by the table, the filter and the export.
 */
package kz.peldarix.next.gui.tables;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.scene.control.cell.TextFieldTableCell;
import javafx.scene.input.KeyCode;
import javafx.scene.input.MouseButton;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import kz.peldarix.next.TradeClient;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.styles.Style;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.utils.FilterHelper;
import kz.peldarix.next.utils.config.ParseLocalAccDic;

import org.apache.log4j.Logger;

public class SubAccDictController implements Initializable, EventBus.Listener {

    private static final Logger log = Logger.getLogger(SubAccDictController.class);
    @FXML
    private BorderPane tablePane;
    @FXML
    private HBox filterPane;
    @FXML
    private TextField txtField;
    @FXML
    private TextField subAccNumAdd;
    @FXML
    private TextField subAccOwnerAdd;
    @FXML
    private TableView<SubAccDic> table;
    @FXML
    private TableColumn<SubAccDic, Integer> subAccID;
    @FXML
    private TableColumn<SubAccDic, String> subAccNum;
    @FXML
    private TableColumn<SubAccDic, String> subAccOwner;
    // Данные в таблице; оборачиваем их в ObservableList
    private ObservableList<SubAccDic> masterData = FXCollections.observableArrayList();
    /**
     * Records are always ended with CRLF, whatever the platform.
     */
    private static final String NEWLINE = "\r\n";
    public static final String CSS = Style.getInstance().getStyleSheetsPath();
    ResourceBundle bundle;
    /**
     * One tooltip serves both as the hint on the add field and as the duplicate warning in
     * doChange, so each use overwrites the other's text.
     */
    final Tooltip tooltip = new Tooltip();
    /**
     * Writes the whole list to the dictionary file, but only once a caller attaches it to the
     * window through getCloseEventHandler.
     */
    private EventHandler<WindowEvent> closeEventHandler = new EventHandler<WindowEvent>() {
        public void handle(WindowEvent event) {
            exportDataToDicFile(masterData);
        }
    };
    /**
     * Контекстные меню
     */
    ContextMenu ctxMenu;

    /**
     * Инициализация ячеек таблицы
     */
    public void installColumnEdit() {
        subAccNum.setCellFactory(TextFieldTableCell.forTableColumn());
        // A committed number must be 1 to 5 letters or digits, or the old value is put back. The
        // refresh in finally redraws the cell either way, so a rejected "AB-1" disappears from
        // view.
        subAccNum.setOnEditCommit(event -> {
            try {
                // matches() needs the whole string to fit, so "ABC123" (six characters) fails
                // here, and a null new value throws and also falls to the catch.
                if (!event.getNewValue().matches("^[0-9A-Za-z]{1,5}"))
                    throw new IllegalStateException("invalid value");
                if (event.getNewValue().length() > 5)
                    throw new IllegalStateException("length is too long");
                event.getTableView().getItems().get(event.getTablePosition().getRow())
                        .setSubAccNum(event.getNewValue());
            } catch (Exception e) {
                event.getTableView().getItems().get(event.getTablePosition().getRow())
                        .setSubAccNum(event.getOldValue());
            } finally {
                table.refresh();
            }
        });

        subAccOwner.setCellFactory(TextFieldTableCell.forTableColumn());
        subAccOwner.setOnEditCommit(event -> {
            // Any owner text is accepted. The export below rewrites the file, and the event it
            // fires reloads masterData, so row IDs are renumbered from 1.
            event.getTableView().getItems().get(event.getTablePosition().getRow())
                    .setSubAccOwner(event.getNewValue());
            exportDataToDicFile(masterData);
            table.refresh();
        });
    }

    /**
     * Делает таблицу редактируемой
     */
    private void setTableEditable() {
        // Устанавливаем таблицу для редактирования
        table.setEditable(true);
        table.getSelectionModel().cellSelectionEnabledProperty().set(true);
    }

    /**
     * Инициализация окна.
     */
    public void initialize(URL url, ResourceBundle bundle) {
        // Registering here means this controller also receives the "update-subAcc-dictionary"
        // events that its own exports fire.
        TradeClient.getInstance().getEventBus().addListener(this); // Для обмена сообщениями между классами

        this.bundle = bundle;

        installColumnEdit();
        setTableEditable();

        // Заполнение словаря данными
        ParseLocalAccDic.getInstance();
        loadDataFromDict(masterData);

        // Интегрировали данные в таблицу
        table.setItems(masterData);
        bindTableFilter();
        table.setOnMouseClicked(event -> {
            if (event.getButton().equals(MouseButton.PRIMARY)) {
                if (event.getClickCount() > 1) {
                    onEdit();
                }
            }
        });

        // Filters typing in the add field: 1 to 5 letters or digits are kept and uppercased, so
        // "ab1" becomes "AB1", while a sixth character or a symbol restores the previous text. The
        // setText call fires this listener again, but the uppercased value then matches and is set
        // unchanged, so the calls stop there.
        subAccNumAdd.textProperty().addListener(new ChangeListener<String>() {

            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                try {
                    tooltip.setText("Введите номер счета");
                    if (!newValue.matches("^[0-9A-Za-z]{1,5}"))
                        throw new IllegalStateException("invalid value");
                    subAccNumAdd.setText(newValue.toUpperCase());
                } catch (Exception e) {
                    // An empty string fails the {1,5} pattern, so this branch lets the field be
                    // cleared instead of restoring the old text.
                    if (newValue.length() == 0)
                        subAccNumAdd.setText("");
                    else
                        subAccNumAdd.setText(oldValue);
                }
            }
        });
        tooltip.setId("green");

        tooltip.setFont(new Font(14.0));
        tooltip.setText("\nВведите номер счета\n");
        subAccNumAdd.setTooltip(tooltip);

        tooltip.setAutoHide(true);

        // Built after bundle is stored, because makeContextMenu reads the "menu.delete" label from
        // it.
        table.setContextMenu(makeContextMenu());
    }

    public void onEdit() {
        if (table.getSelectionModel().getSelectedItem() != null) {
            SubAccDic selectedItem = table.getSelectionModel().getSelectedItem();
        }
    }

    /**
     * Выгружаем данные в таблицу из словаря
     */
    private void loadDataFromDict(ObservableList<SubAccDic> masterData) {

        // The rows follow the iteration order of the returned Set.
        Set<String> subAccNumLst = ParseLocalAccDic.getSubAccounts();
        masterData.clear();
        // Resetting the counter numbers each reload from 1 (1, 2, 3 …). Without it, IDs would keep
        // growing across reloads.
        SubAccDic.resetCnt(1);

        subAccNumLst.stream().forEach(x -> {
            // Empty parts are kept, so "AB12=" gives an empty owner and "=" (an order sent without a
            // subaccount) gives number "-". "=X" gives number "-" and owner "X".
            String[] sp = x.split("=", -1);
            // For example, "AB12=Desk" gives number AB12 with owner Desk.
            masterData.add(new SubAccDic(
                    sp[0] == null || sp[0].isEmpty() ? "-" : sp[0],
                    sp.length > 1 ? sp[1].isEmpty() ? "" : sp[1] : ""
            ));
        });
    }

    public Stage getMyStage() {
        // Works only once the pane is in a scene shown in a Stage.
        return (Stage) tablePane.getScene().getWindow();
    }

    private void bindTableFilter() {
        // Escape hides the filter bar and clears its text. The find key toggles the bar and
        // focuses the text field when it is shown.
        tablePane.setOnKeyPressed(ke -> {
            if (ke.getCode() == KeyCode.ESCAPE) {
                if (filterPane.isVisible()) {
                    filterPane.setVisible(false);
                    txtField.setText("");
                }
            } else if (SceneHelper.KEY_FIND.match(ke)) {
                if (filterPane.isVisible())
                    filterPane.setVisible(false);
                else {
                    filterPane.setVisible(true);
                    txtField.requestFocus();
                }
            }
        });
        // Tying managed to visible makes a hidden filter bar take no layout space.
        filterPane.managedProperty().bind(filterPane.visibleProperty());
        filterPane.setVisible(false);
        FilterHelper.setFilter(table, txtField, masterData, new FilterHelper.AbstractFilter<SubAccDic>() {
            @Override
            public boolean filter(SubAccDic comparedItem, String template) {
                // getString gives only the number plus ":", so the match is on the number alone,
                // case-insensitively: "b1" matches "AB12" through "ab12:".
                return comparedItem.getString(bundle).toLowerCase().contains(template.toLowerCase());
            }
        });
    }

    /**
     * Выгружаем данные из таблицы в файл словаря
     */
    private void exportDataToDicFile(ObservableList<SubAccDic> list) {
        Writer outr = null;
        try {
            // With append false, every call rewrites the file from the list, so removed rows
            // vanish from it.
            outr = new FileWriter(ParseLocalAccDic.getDicPath(), false); // append = false
            for (SubAccDic sad : list) {
                // Rows with an empty number are left out of the file.
                if (!sad.getSubAccNum().isEmpty()) {
                    outr.write(sad.getSubAccNum() + "=" + (sad.getSubAccOwner().isEmpty() ? "" : sad.getSubAccOwner()) + NEWLINE);
                }
            }
        } catch (IOException e) {
            // If the writer was already open, the finally block still closes it and triggers the
            // reload.
            log.error("Open dictionary file to write:" + e.getMessage());
        } finally {
            if (outr != null) {
                try {
                    outr.flush();
                    outr.close();
                    // The reload and the event happen only when the writer was created. If
                    // FileWriter fails to open, nothing is reparsed or announced.
                    ParseLocalAccDic.fillSubAccounts();
                    TradeClient.getInstance().getEventBus().fireOnEvent("update-subAcc-dictionary", null);
                } catch (IOException e) {
                    log.error("Close dictionary file:" + e.getMessage());
                }
            }
        }
    }


    /**
     * Возвращаем обработчик для закрытия окна
     */
    public EventHandler<WindowEvent> getCloseEventHandler() {
        return closeEventHandler;
    }

    @FXML
    public void doChange() {
        // Only exactly five characters are accepted here, although the typing filter allows 1 to
        // 5. Shorter input just marks the field "red".
        if (!subAccNumAdd.getText().isEmpty() && subAccNumAdd.getText().length() == 5) {
            if (!masterData.stream().anyMatch(x -> {
                // The duplicate check trims and ignores case, so "ab12c" clashes with "AB12C".
                if (x.getSubAccNum().trim().toUpperCase().equals(subAccNumAdd.getText().trim().toUpperCase()))
                    return true;
                return false;
            })) {
                masterData.add(
                        new SubAccDic(
                                subAccNumAdd.getText().toUpperCase(),
                                subAccOwnerAdd.getText().isEmpty() ? "" : subAccOwnerAdd.getText()
                        )
                );
                // Resets the "red" id left by an earlier rejected attempt.
                subAccNumAdd.setId("white");
                subAccNumAdd.setText("");
                subAccOwnerAdd.setText("");
                exportDataToDicFile(masterData);
            } else {
                tooltip.setText("Такой счет уже есть в справочнике");
                tooltip.show(getMyStage());
            }
        } else {
            subAccNumAdd.setId("red");
        }
    }

    /**
     * Генерация контекстного меню
     */
    private ContextMenu makeContextMenu() {

        ctxMenu = new ContextMenu();

        // getString throws MissingResourceException if the bundle lacks "menu.delete".
        MenuItem deleteItem = new MenuItem(bundle.getString("menu.delete"));
        deleteItem.setOnAction(actionEvent -> {
            deleteRow();
        });
        ctxMenu.getItems().addAll(deleteItem);

        return ctxMenu;
    }


    @FXML
    public void deleteRow() {
        try {
            SubAccDic selectedItem = table.getSelectionModel().getSelectedItem();
            if (selectedItem != null) {
                // The file is rewritten and then reloaded through the event, so the remaining rows
                // get fresh IDs.
                masterData.remove(selectedItem);
                exportDataToDicFile(masterData);
                table.refresh();
            }
        } catch (Exception e) {
            log.error("deleteRow: " + e.getMessage());
        }
    }


    @Override
    public void onEvent(String event, Object data) {
        // Only the dictionary-update event is handled; every other event is ignored.
        switch (event) {
            case "update-subAcc-dictionary":
                loadDataFromDict(masterData);
                break;
            default:
                break;
        }
    }

    /**
     * Класс для таблицы
     */
    public static class SubAccDic implements FilterHelper.Stringify {

        /**
         * Static and shared by all instances, it holds the next ID to hand out.
         */
        private final static SimpleIntegerProperty cnt = new SimpleIntegerProperty(1);
        private final SimpleIntegerProperty subAccID;
        private final SimpleStringProperty subAccNum;
        private final SimpleStringProperty subAccOwner;


        /**
         * Takes its ID from the counter and then advances it. After resetCnt(1), three rows get
         * IDs 1, 2 and 3, and cnt ends at 4.
         */
        private SubAccDic(String subAccNum, String subAccOwner) {
            this.subAccID = new SimpleIntegerProperty(getCnt());
            this.subAccNum = new SimpleStringProperty(subAccNum);
            this.subAccOwner = new SimpleStringProperty(subAccOwner);
            increaseCnt(1);
        }

        /**
         * Uses the given ID and leaves the shared counter untouched.
         */
        private SubAccDic(String subAccNum, String subAccOwner, Integer subAccID) {
            this.subAccID = new SimpleIntegerProperty(subAccID);
            this.subAccNum = new SimpleStringProperty(subAccNum);
            this.subAccOwner = new SimpleStringProperty(subAccOwner);
        }


        public static Integer getCnt() {
            return cnt.get();
        }

        public static void increaseCnt(Integer step) {
            cnt.set(getCnt() + step);
        }

        public static void resetCnt(Integer id) {
            cnt.set(id);
        }

        public Integer getSubAccID() {
            return subAccID.get();
        }

        public void setSubAccID(Integer id) {
            this.subAccID.set(id);
        }

        public String getSubAccNum() {
            return subAccNum.get();
        }

        public void setSubAccNum(String fName) {
            this.subAccNum.set(fName);
        }

        public void setSubAccNumObj(SubAccDic obj) {
            this.subAccNum.set(obj.getSubAccNum());
        }

        public String getSubAccOwner() {
            return subAccOwner.get();
        }

        public void setSubAccOwner(String fName) {
            this.subAccOwner.set(fName);
        }

        @Override
        public String getString(ResourceBundle bundle) {
            StringBuilder buf = new StringBuilder();
            // The owner is never included. A null number yields just ":".
            buf.append(subAccNum.get() == null ? "" : subAccNum.get()).append(":");
            return buf.toString();
        }

        @Override
        public String toString() {
            return subAccNum.get() == null ? "" : subAccNum.get();
        }
    }
}
