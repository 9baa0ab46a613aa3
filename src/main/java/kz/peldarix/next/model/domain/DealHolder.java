/*
 * Holds one deal as JavaFX properties a table can bind to, each with a getter and setter and most
 * with a property accessor. The serial is the key. getString flattens the main fields into one
 * colon-separated string that text filtering can match against. collapseDeal folds the account
 * from a second report of the deal into the buy and sell columns by side. update merges nothing
 * but the settlement date.
 */
package kz.peldarix.next.model.domain;

import java.util.Date;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import kz.peldarix.fix.Side;
import kz.peldarix.next.utils.FilterHelper;

/**
 * Observable deal row keyed by its serial. getString joins the main fields with ':' for
 * FilterHelper.Stringify.
 */
public class DealHolder implements Holder, FilterHelper.Stringify {
    /**
     * The three kinds of deal; dealType is held as a plain String, and nothing in this class
     * converts between the two.
     */
    public static enum Type {
        SWAP_DEAL,
        SWAP_LEG_DEAL,
        REGULAR_DEAL
    }

    /**
     * Every property starts with a null value. Setters taking primitives (id, number, instrId,
     * price, qty, leavesQty, cashQty) box the argument, so through them a value can be set but
     * never cleared back to null.
     */
    private final ObjectProperty<Long> id = new SimpleObjectProperty<>();
    private final ObjectProperty<String> buyOrderSerial = new SimpleObjectProperty<>();
    private final ObjectProperty<String> sellOrderSerial = new SimpleObjectProperty<>();
    /**
     * The serial is the key that getKey returns, and it leads the getString text.
     */
    private final ObjectProperty<String> serial = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer> number = new SimpleObjectProperty<>();
    private final ObjectProperty<String> instr = new SimpleObjectProperty<>();
    private final ObjectProperty<Long> instrId = new SimpleObjectProperty<>();
    private final ObjectProperty<String> accName = new SimpleObjectProperty<>();
    private final ObjectProperty<String> buyAcc = new SimpleObjectProperty<>();
    private final ObjectProperty<String> sellAcc = new SimpleObjectProperty<>();
    private final ObjectProperty<String> buyUserName = new SimpleObjectProperty<>();
    private final ObjectProperty<String> sellUserName = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> price = new SimpleObjectProperty<>();
    private final ObjectProperty<Long> qty = new SimpleObjectProperty<>();
    private final ObjectProperty<Long> leavesQty = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> cashQty = new SimpleObjectProperty<>();
    /**
     * Decides whether collapseDeal files accName under the buy columns or the sell columns; only
     * BUY counts as buy.
     */
    private final ObjectProperty<Side> side = new SimpleObjectProperty<>();
    private final ObjectProperty<Date> creationTime = new SimpleObjectProperty<>();
    private final ObjectProperty<Date> lastUpdateTime = new SimpleObjectProperty<>();
    /**
     * The only field that update changes.
     */
    private final ObjectProperty<Date> settlementDate = new SimpleObjectProperty<>();
    private final ObjectProperty<String> dealType = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer> sessionId = new SimpleObjectProperty<>();
    /**
     * Null here means no swap serial, as hasSwapSerial reads it.
     */
    private final ObjectProperty<String> swapSerial = new SimpleObjectProperty<>();

    /**
     * Every property is built in its field initializer, so a new holder has every value null.
     */
    public DealHolder() {
    }

    public Integer getSessionId() {
        return sessionId.get();
    }

    public ObjectProperty<Integer> sessionIdProperty() {
        return sessionId;
    }

    /**
     * Takes an Integer, unlike the primitive setters, so null can clear it.
     */
    public void setSessionId(Integer sessionId) {
        this.sessionId.set(sessionId);
    }

    public String getDealType() {
        return dealType.get();
    }

    public ObjectProperty<String> dealTypeProperty() {
        return dealType;
    }

    public void setDealType(String dealType) {
        this.dealType.set(dealType);
    }

    /**
     * Unboxes the Long, so this throws NullPointerException if setId was never called.
     */
    public long getId() {
        return id.get();
    }

    public String getBuyOrderSerial() {
        return buyOrderSerial.get();
    }

    public ObjectProperty<String> buyOrderSerialProperty() {
        return buyOrderSerial;
    }

    public void setBuyOrderSerial(String buyOrderSerial) {
        this.buyOrderSerial.set(buyOrderSerial);
    }


    /**
     * The buy and sell user names are set only through these setters, never by collapseDeal, and
     * both appear in getString.
     */
    public void setBuyUserName(String buyUserName) {
        this.buyUserName.set(buyUserName);
    }

    public void setSellUserName(String sellUserName) {
        this.sellUserName.set(sellUserName);
    }

    public String getBuyUserName() {
        return buyUserName.get();
    }

    public ObjectProperty<String> buyUserNameProperty() {
        return buyUserName;
    }

    public String getSellUserName() {
        return sellUserName.get();
    }

    public ObjectProperty<String> sellUserNameProperty() {
        return sellUserName;
    }


    public void setSellOrderSerial(String sellOrderSerial) {
        this.sellOrderSerial.set(sellOrderSerial);
    }

    public String getSellOrderSerial() {
        return sellOrderSerial.get();
    }

    /**
     * Returns the same property that get/setSellOrderSerial use.
     */
    public ObjectProperty<String> sellOrderIdProperty() {
        return sellOrderSerial;
    }

    public String getBuyAcc() {
        return buyAcc.get();
    }

    public ObjectProperty<String> buyAccProperty() {
        return buyAcc;
    }

    public String getSellAcc() {
        return sellAcc.get();
    }

    public ObjectProperty<String> sellAccProperty() {
        return sellAcc;
    }

    public void setBuyAcc(String buyAcc) {
        this.buyAcc.set(buyAcc);
    }

    public void setSellAcc(String sellAcc) {
        this.sellAcc.set(sellAcc);
    }

    /**
     * Returned as a raw ObjectProperty, so callers see Object values and must cast to Long; the
     * same holds for the other raw accessors below.
     */
    public ObjectProperty idProperty() {
        return id;
    }

    public Date getSettlementDate() {
        return settlementDate.get();
    }

    public ObjectProperty settlementDateProperty() {
        return settlementDate;
    }

    public void setSettlementDate(Date settlementDate) {
        this.settlementDate.set(settlementDate);
    }

    public void setId(long id) {
        this.id.set(id);
    }

    public Integer getNumber() {
        return number.get();
    }

    public ObjectProperty numberProperty() {
        return number;
    }

    public void setNumber(int number) {
        this.number.set(number);
    }

    public String getInstr() {
        return instr.get();
    }

    public ObjectProperty instrProperty() {
        return instr;
    }

    public void setInstr(String instr) {
        this.instr.set(instr);
    }

    public Long getInstrId() {
        return instrId.get();
    }

    public ObjectProperty instrIdProperty() {
        return instrId;
    }

    public void setInstrId(long instrId) {
        this.instrId.set(instrId);
    }

    public String getAccName() {
        return accName.get();
    }

    public ObjectProperty accNameProperty() {
        return accName;
    }

    /**
     * Sets accName, the one account a single report names; collapseDeal copies it to buyAcc or
     * sellAcc.
     */
    public void setAccName(String acc) {
        this.accName.set(acc);
    }

    public Double getPrice() {
        return price.get();
    }

    public ObjectProperty priceProperty() {
        return price;
    }

    public void setPrice(double price) {
        this.price.set(price);
    }

    /**
     * Returns the boxed Long, so it gives null while unset rather than throwing as getId and
     * getCashQty do.
     */
    public Long getQty() {
        return qty.get();
    }

    public ObjectProperty qtyProperty() {
        return qty;
    }

    public void setQty(long qty) {
        this.qty.set(qty);
    }

    public Long getLeavesQty() {
        return leavesQty.get();
    }

    public ObjectProperty leavesQtyProperty() {
        return leavesQty;
    }

    public void setLeavesQty(long leavesQty) {
        this.leavesQty.set(leavesQty);
    }

    /**
     * Unboxes the Double, so this throws NullPointerException while cashQty is unset.
     */
    public double getCashQty() {
        return cashQty.get();
    }

    public ObjectProperty cashQtyProperty() {
        return cashQty;
    }

    public void setCashQty(double cashQty) {
        this.cashQty.set(cashQty);
    }

    public Side getSide() {
        return side.get();
    }

    public ObjectProperty<Side> sideProperty() {
        return side;
    }

    public void setSide(Side side) {
        this.side.set(side);
    }

    public Date getCreationTime() {
        return this.creationTime.get();
    }

    public ObjectProperty<Date> creationTimeProperty() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime.set(creationTime);
    }

    public Date getLastUpdateTime() {
        return lastUpdateTime.get();
    }

    public ObjectProperty<Date> lastUpdateTimeProperty() {
        return lastUpdateTime;
    }

    public void setLastUpdateTime(Date lastUpdateTime) {
        this.lastUpdateTime.set(lastUpdateTime);
    }


    /**
     * Copies only the settlement date, and only when the incoming one is non-null. An update
     * without a date never clears an existing one, and all other fields stay as they are.
     */
    public void update(DealHolder newDeal) {
        // newDeal is read without a null check, so it must be non-null. Example: a held date D1
        // with an incoming null keeps D1, while an incoming D2 replaces it and fires change
        // listeners if it differs.
        if (newDeal.getSettlementDate() != null) {
            setSettlementDate(newDeal.getSettlementDate());
        }
    }

    public void setSwapSerial(String swapSerial) {
        this.swapSerial.set(swapSerial);
    }

    public String getSwapSerial() {
        return swapSerial.get();
    }

    /**
     * Only null counts as absent, so an empty swap serial still returns true.
     */
    public boolean hasSwapSerial() {
        return !(swapSerial.get() == null);
    }

    public void setSerial(String serial) {
        this.serial.set(serial);
    }

    public String getSerial() {
        return serial.get();
    }

    public ObjectProperty<String> serialProperty() {
        return serial;
    }

    /**
     * Places this deal's accName and dealNew's accName into the buy or sell columns according to
     * each one's side. Any side other than BUY, including null, goes to the sell columns. When
     * both sides match, dealNew's values overwrite this deal's.
     */
    public void collapseDeal(DealHolder dealNew) {
        // Both sides are read before any column is written; the setters below never touch side, so
        // these stay the sides of the two reports.
        Side oldSide = getSide();
        Side newSide = dealNew.getSide();

        // Example: this deal is SELL with accName A and dealNew is BUY with accName B. Then
        // sellAcc becomes A and buyAcc becomes B, so one row shows both accounts.
        if (oldSide == Side.BUY) {
            setBuyAcc(getAccName());
            setBuyOrderSerial(getBuyOrderSerial());
        } else {
            setSellAcc(getAccName());
            setSellOrderSerial(getSellOrderSerial());
        }
        // When both sides are BUY, buyAcc is first set to this deal's account and then overwritten
        // with dealNew's, so only dealNew's remains.
        if (newSide == Side.BUY) {
            setBuyAcc(dealNew.getAccName());
            setBuyOrderSerial(dealNew.getBuyOrderSerial());
        } else {
            // dealNew's sell order serial is copied along with its account.
            setSellAcc(dealNew.getAccName());
            setSellOrderSerial(dealNew.getSellOrderSerial());
        }
    }

    /**
     * Appends the property objects themselves, so each line shows the JavaFX property's own text
     * rather than the bare value.
     */
    @Override
    public String toString() {
        // The result is a tab-indented block with one field per line.
        StringBuilder sb = new StringBuilder();
            sb
                    .append("\tSerial: ").append(serial).append("\n")
                    .append("\tbuyOrderSerial: ").append(buyOrderSerial).append("\n")
                    .append("\tdealType: ").append(dealType).append("\n")
                    .append("\tinstrId: ").append(instrId).append("\n")
                    .append("\taccName: ").append(accName).append("\n")

                    .append("\tbuy order serial: ").append(buyOrderSerial).append("\n")
                    .append("\tsell order serial: ").append(sellOrderSerial).append("\n")
                    .append("\tsell buy user: ").append(buyUserName).append("\n")
                    .append("\tsell sell user: ").append(sellUserName).append("\n")

                    .append("\tside: ").append(side).append("\n")
                    .append("\tprice: ").append(price).append("\n")
                    .append("\tqty: ").append(qty).append("\n")
                    .append("\tleavesQty: ").append(leavesQty).append("\n");
        return sb.toString();
    }

    /**
     * Fields come in a fixed order, each followed by ':' including the last. Unset fields appear
     * as "null". Example: serial S1 and buyOrderSerial B1 start the text as "S1:B1:".
     */
    @Override
    public String getString(ResourceBundle bundle) {
        StringBuilder sb = new StringBuilder();
        // StringBuilder.append writes a null value as the text "null", so an unset field still
        // takes its slot and the positions of later fields do not shift.
        sb.append(serial.getValue()).append(":");
        sb.append(buyOrderSerial.getValue()).append(":");
        sb.append(sellOrderSerial.getValue()).append(":");
        sb.append(instr.getValue()).append(":");
        sb.append(buyAcc.getValue()).append(":");
        sb.append(sellAcc.getValue()).append(":");
        sb.append(buyUserName.getValue()).append(":");
        sb.append(sellUserName.getValue()).append(":");
        // Double.toString formats the price: 150.5 gives "150.5" and a whole 100 gives "100.0".
        sb.append(price.getValue()).append(":");
        sb.append(qty.getValue()).append(":");
        // The side is written through its own toString.
        sb.append(side.getValue()).append(":");
        return sb.toString();
    }

    /**
     * Null until setSerial is called.
     */
    @Override
    public String getKey() {
        return getSerial();
    }
}
