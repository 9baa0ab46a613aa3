/*
 * Shows deals created before today in a table. initialize binds columns to deal properties, points
 * the table at masterData and loads it from storage. onEvent then merges trade reports and
 * incoming deals as they arrive, and the archive-deal event clears the rows. serialize and
 * deserialize save and restore the table's layout and sort order under one XML element.
 */
package kz.peldarix.next.gui.tables;

import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.scene.control.TableColumn;
import javafx.scene.text.Text;

import kz.peldarix.fix.ExecType;
import kz.peldarix.fix.messages.ExecutionReport;
import kz.peldarix.fix.messages.PositionReport;
import kz.peldarix.next.fix.FixParserFactory;
import kz.peldarix.next.gui.helpers.TableUtil;
import kz.peldarix.next.gui.tables.cells.DateCell;
import kz.peldarix.next.gui.tables.cells.DoubleCell;
import kz.peldarix.next.gui.tables.cells.IntegerCell;
import kz.peldarix.next.gui.tables.cells.LongCell;
import kz.peldarix.next.gui.tables.cells.SideCell;
import kz.peldarix.next.gui.tables.cells.TextCell;
import kz.peldarix.next.gui.xml.XmlTableSerializer;
import kz.peldarix.next.model.domain.DealHolder;

import org.jdom2.Element;

public class ArcDealController extends AbstractDealController {
    private static final String XML_NAME = "arc_deal_controller";

    @Override
    public void initialize(URL url, ResourceBundle bundle) {
        table.setPlaceholder(new Text(bundle.getString("table.no-content")));
        HeaderContextMenu.createHeaderContextMenu(table);

        TableUtil.installColumn(number, "number", IntegerCell.class);
        TableUtil.installColumn(instr, "instr", TextCell.class);
        TableUtil.installColumn(accName, "accName", TextCell.class);
        TableUtil.installColumn(creationTime, "creationTime", DateCell.class);
        TableUtil.installColumn(price, "price", DoubleCell.class);
        TableUtil.installColumn(qty, "qty", LongCell.class);
        TableUtil.installColumn(side, "side", SideCell.class);
        TableUtil.installColumn(cashQty, "cashQty", DoubleCell.class);
        TableUtil.installColumn(orderId, "buyOrderSerial", TextCell.class);
        TableUtil.installColumn(settlementDate, "settlementDate", DateCell.class);

        // fillTable reads and sorts table.getItems(), so the table must hold masterData before the
        // first fillTable call.
        table.setItems(masterData);
        fillTable();
    }

    @Override
    public void onEvent(String eventName, Object data) {
        switch (eventName) {
            case "FIX_EVENT":
                if (data instanceof ExecutionReport) {
                    ExecutionReport report = (ExecutionReport) data;
                    // Only TRADE execution reports carry deals; all other report types are
                    // ignored.
                    if (report.getExecType() != ExecType.TRADE) return; // selection only deals
                    DealHolder newDeal = FixParserFactory.getInstance().parseDeal(report);
                    // isArcDeal compares year, month and day with the current date, so a deal
                    // created today is skipped here.
                    if (!isArcDeal(newDeal)) return;
                    // Deals without a key (serial) are dropped before the key lookup.
                    if (newDeal.getKey() == null) return;
                    // getDeal scans masterData by key; a matching row is updated in place, so its
                    // number and position stay.
                    DealHolder deal = getDeal(newDeal.getKey());
                    if (deal != null) {
                        deal.update(newDeal);
                    } else {
                        // For a swap or swap leg deal, this may add every stored deal with the
                        // same buy order serial and quantity; addToTable drops any deal the
                        // current sort type excludes.
                        addWithSortDeal(newDeal);
                    }
                } else if (data instanceof PositionReport) {
                    // do nothing
                }
                break;
            case "incoming-deal":
                if (data instanceof DealHolder) {
                    DealHolder dl = (DealHolder) data;
                    // Unlike FIX_EVENT, this path does no date check or key lookup before adding.
                    addWithSortDeal(dl);
                }
                break;

            case "incoming-arc-deal":
                // Fired from the request form on the FX thread: the answer to the new request
                // replaces the rows shown.
                masterData.clear();
                // Numbering restarts, so rows added for the new answer are numbered from 1.
                lastNumber = new AtomicInteger(1);
                break;
            // Falls through to default; both do nothing.
            case "deals-table-init": // do nothing
            default: // do nothing
        }
    }

    @Override
    void fillTable() {
        // Storage is read only when the table is empty; updateTable clears masterData first, so it
        // always reloads.
        if (table.getItems().size() == 0) {
            List<DealHolder> dealList = storage.findAll(DealHolder.class);
            if (dealList != null) {
                for (DealHolder dl : dealList) {
                    if (isArcDeal(dl)) {
                        addWithSortDeal(dl);
                    }
                }
            }
        }
        // Sorts masterData in place by creation time; the comparator treats a null deal or null
        // time as equal.
        Collections.sort(table.getItems(), DEAL_TIME_COMPARATOR);
    }

    @Override
    public Element serialize() {
        Element el = XmlTableSerializer.serializeTable(table, XML_NAME);
        if (el != null) {
            return el;
        }
        // A null from serializeTable is passed on as null.
        return null;
    }

    @Override
    public void deserialize(Element win) {
        if (win == null) return;
        final Element el = win.getChild(XML_NAME);
        if (el != null) {
            // Restoring the columns is deferred to the JavaFX application thread.
            Platform.runLater(new Runnable() {
                @Override
                public void run() {
                    XmlTableSerializer.deserializeTable(table, el);
                    ObservableList<? extends TableColumn<DealHolder, ?>> xmlSortOrder =
                            XmlTableSerializer.getXmlSortOrder();
                    // An empty restored sort order leaves the table's current sort as it is.
                    if (!xmlSortOrder.isEmpty()) {
                        table.getSortOrder().clear();
                        table.getSortOrder().addAll(xmlSortOrder);
                    }
                    // The header context menu is built again after the columns are restored, as in
                    // initialize.
                    HeaderContextMenu.createHeaderContextMenu(table);
                }
            });
        }
    }

}
