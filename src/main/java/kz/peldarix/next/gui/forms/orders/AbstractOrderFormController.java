/*
 * Abstract base for order-entry form controllers. It fixes the hooks callers use to reach a form's
 * bid and ask quote tables, best volumes and side chooser, to push a price or quantity into the
 * form, and to fill the whole form at once through init.
 */
package kz.peldarix.next.gui.forms.orders;

import java.math.BigDecimal;

import javafx.fxml.Initializable;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;

import kz.peldarix.fix.OrderType;
import kz.peldarix.fix.Side;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.model.domain.QuoteHolder;

public abstract class AbstractOrderFormController implements Initializable {
    public abstract TableView<QuoteHolder> getBidQuotesTable();

    public abstract TableView<QuoteHolder> getAskQuotesTable();

    public abstract long getBestBuyVolume();

    public abstract long getBestSellVolume();

    public abstract ComboBox<Side> getSideBox();
    public abstract void setPrice(BigDecimal price);
    public abstract void setQty(BigDecimal qty);

    public abstract void init(InstrHolder instr, OrderType orderType, Side side, double price,
                              long qty, String instrPoolId);
}
