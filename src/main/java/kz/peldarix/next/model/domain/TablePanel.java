/*
 * Builds a JavaFX panel that shows one settlement date's day positions: a VBox with a date label
 * above a TableView of DayPositionHolder rows. The constructor formats the date into the label,
 * then calls createTable, which makes the table, its placeholder and eight localized columns, each
 * bound to a holder property by name through TableUtil.installColumn. Callers take the VBox for
 * layout and the TableView to fill with rows.
 */
package kz.peldarix.next.model.domain;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;

import kz.peldarix.next.gui.helpers.TableUtil;
import kz.peldarix.next.gui.tables.HeaderContextMenu;
import kz.peldarix.next.gui.tables.cells.DoubleCell;
import kz.peldarix.next.gui.tables.cells.TextCell;

public class TablePanel {

    private VBox tablePanel;
    private TableView<DayPositionHolder> tableView;
    private Label tableLabel;

    /**
     * Kept only so getSettlementDate can report which day this panel shows.
     */
    Date settlementDate;

    ResourceBundle RES_BUNDLE;
    DateFormat dateFormat;

    /**
     * Shared by every panel: ten pixels on each side.
     */
    public static final Insets PADDING = new Insets(10, 10, 10, 10);

    /**
     * RES_BUNDLE must be assigned before createTable and the date format run, since both read it.
     */
    public TablePanel(Date settlementDate, ResourceBundle RES_BUNDLE) {
        this.RES_BUNDLE = RES_BUNDLE;
        tablePanel = new VBox();
        this.settlementDate = settlementDate;
        // The pattern gives a two-digit day, the full month name, a four-digit year and the full
        // weekday name, all spelled in the bundle's locale.
        dateFormat = new SimpleDateFormat("dd MMMM yyyy, EEEE", RES_BUNDLE.getLocale());
        String settlDate = dateFormat.format(settlementDate);
        tableLabel = new Label(settlDate);
        tablePanel.setPadding(PADDING);
        tablePanel.setAlignment(Pos.CENTER);
        tableView = createTable();
        // The label is added before the table, so the date appears above it.
        tablePanel.getChildren().addAll(tableLabel, tableView);
    }

    public TableView<DayPositionHolder> getTableView() {
        return tableView;
    }

    public VBox getTablePanel() {
        return tablePanel;
    }

    public Date getSettlementDate() {
        return settlementDate;
    }

    /**
     * Header texts and the empty-table text come from RES_BUNDLE keys, so each key must exist in
     * the bundle.
     */
    private TableView<DayPositionHolder> createTable() {
        TableView<DayPositionHolder> tableView = new TableView<>();
        tableView.setMinHeight(160);
        tableView.setPlaceholder(new Text(RES_BUNDLE.getString("table.no-content")));
        // Columns share the table's width between them instead of scrolling sideways.
        tableView.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        HBox.setHgrow(tableView, Priority.ALWAYS);

        TableColumn<DayPositionHolder, String> accCol = new TableColumn<>(RES_BUNDLE.getString("dayPosition.account"));
        accCol.setMinWidth(100);
        TableUtil.installColumn(accCol, "acc", TextCell.class);

        TableColumn<DayPositionHolder, String> memberCol = new TableColumn<>(RES_BUNDLE.getString("dayPosition.memberName"));
        memberCol.setMinWidth(100);
        // The member column and both blocked-position columns start hidden but stay in the table.
        memberCol.setVisible(false);
        TableUtil.installColumn(memberCol, "memberName", TextCell.class);

        TableColumn<DayPositionHolder, String> currNameCol = new TableColumn<>(RES_BUNDLE.getString("dayPosition.currency"));
        currNameCol.setMinWidth(50);
        TableUtil.installColumn(currNameCol, "currencyName", TextCell.class);

        TableColumn<DayPositionHolder, Double> buyPosCol = new TableColumn<>(RES_BUNDLE.getString("dayPosition.buyPos"));
        buyPosCol.setMinWidth(100);
        TableUtil.installColumn(buyPosCol, "buyPos", DoubleCell.class);

        TableColumn<DayPositionHolder, Double> sellPosCol = new TableColumn<>(RES_BUNDLE.getString("dayPosition.sellPos"));
        sellPosCol.setMinWidth(100);
        TableUtil.installColumn(sellPosCol, "sellPos", DoubleCell.class);

        TableColumn<DayPositionHolder, Double> netPosCol = new TableColumn<>(RES_BUNDLE.getString("dayPosition.netPos"));
        netPosCol.setMinWidth(100);
        TableUtil.installColumn(netPosCol, "netPos", DoubleCell.class);

        TableColumn<DayPositionHolder, Double> buyBlockedPosCol = new TableColumn<>(RES_BUNDLE.getString("dayPosition.buyBlockedPos"));
        buyBlockedPosCol.setMinWidth(100);
        buyBlockedPosCol.setVisible(false);
        TableUtil.installColumn(buyBlockedPosCol, "buyBlockedPos", DoubleCell.class);

        TableColumn<DayPositionHolder, Double> sellBlockedPosCol = new TableColumn<>(RES_BUNDLE.getString("dayPosition.sellBlockedPos"));
        sellBlockedPosCol.setMinWidth(100);
        sellBlockedPosCol.setVisible(false);
        TableUtil.installColumn(sellBlockedPosCol, "sellBlockedPos", DoubleCell.class);

        // The order given here is the left-to-right order on screen.
        tableView.getColumns().setAll(accCol, memberCol, currNameCol, buyPosCol,
                        sellPosCol, netPosCol, buyBlockedPosCol, sellBlockedPosCol);

        HeaderContextMenu.createHeaderContextMenu(tableView);
        // The style class lets a stylesheet target this table with the dayPosition selector.
        tableView.getStyleClass().add("dayPosition");

        return tableView;
    }
}
