/*
 * Keeps one order's state as JavaFX object properties so observers see each change. update merges
 * later reports into the first holder by copying only non-null fields. Boxed property types let
 * null mean "not carried by this report", which update relies on. The market-maker flag needs a
 * separate has-flag because a primitive boolean cannot be null. The serial is the Holder key, and
 * getString and toString give text forms of the same fields.
 */
package kz.peldarix.next.model.domain;

import java.util.Date;
import java.util.ResourceBundle;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

import kz.peldarix.fix.OrderStatus;
import kz.peldarix.fix.Side;
import kz.peldarix.fix.TimeInForce;
import kz.peldarix.next.utils.FilterHelper;

/**
 * Observable order row keyed by its serial (exchange order id). Reports of one order are merged
 * into the first by update(). getString gives the row text for FilterHelper.
 */
public class OrderHolder implements Holder, FilterHelper.Stringify {
    /**
     * Every property starts null, and update reads null as "field absent from the report", so a
     * report holder must leave a field unset rather than fill it with a placeholder value.
     */
    private final ObjectProperty<String> serial = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer> number = new SimpleObjectProperty<>();
    private final ObjectProperty<String> instr = new SimpleObjectProperty<>();
    private final ObjectProperty<String> acc = new SimpleObjectProperty<>();
    private final ObjectProperty<Date> creationTime = new SimpleObjectProperty<>();
    private final ObjectProperty<Date> expireDate = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> price = new SimpleObjectProperty<>();
    private final ObjectProperty<Long> qty = new SimpleObjectProperty<>();
    private final ObjectProperty<Long> leavesQty = new SimpleObjectProperty<>();
    /**
     * A double amount kept beside the long quantity; it is merged like the other fields but left
     * out of getString.
     */
    private final ObjectProperty<Double> cashQty = new SimpleObjectProperty<>();
    private final ObjectProperty<Side> side = new SimpleObjectProperty<>();
    private final ObjectProperty<OrderStatus> status = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer> sessionId = new SimpleObjectProperty<>();
    private final ObjectProperty<String> userName = new SimpleObjectProperty<>();
    private final ObjectProperty<TimeInForce> timeInForce = new SimpleObjectProperty<>();
    /**
     * Removal details. A report without them keeps the earlier values, so update can replace them
     * but never clear them.
     */
    private final ObjectProperty<String> whoRemoved = new SimpleObjectProperty<>();
    private final ObjectProperty<Date> whenRemoved = new SimpleObjectProperty<>();
    private final ObjectProperty<String> comment = new SimpleObjectProperty<>();

    public String getSerial() {
        return serial.get();
    }

    public ObjectProperty<String> serialProperty() {
        return serial;
    }

    /**
     * Changing the serial changes the value getKey returns.
     */
    public void setSerial(String serial) {
        this.serial.set(serial);
    }

    public Integer getNumber() {
        return number.get();
    }

    public ObjectProperty<Integer> numberProperty() {
        return number;
    }

    /**
     * Takes a primitive, so the number cannot be cleared back to null.
     */
    public void setNumber(int number) {
        this.number.set(number);
    }

    public String getInstr() {
        return instr.get();
    }

    public ObjectProperty<String> instrProperty() {
        return instr;
    }

    public void setInstr(String instr) {
        this.instr.set(instr);
    }

    public String getAcc() {
        return acc.get();
    }

    public ObjectProperty<String> accProperty() {
        return acc;
    }

    public void setAcc(String acc) {
        this.acc.set(acc);
    }

    /**
     * Time of the first report of the order; later reports keep it.
     */
    public Date getCreationTime() {
        return creationTime.get();
    }

    public ObjectProperty<Date> creationTimeProperty() {
        return creationTime;
    }

    public void setCreationTime(Date creationTime) {
        this.creationTime.set(creationTime);
    }

    public Date getExpireDate() {
        return expireDate.get();
    }

    public ObjectProperty<Date> expireDateProperty() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate.set(expireDate);
    }

    public Double getPrice() {
        return price.get();
    }

    public ObjectProperty<Double> priceProperty() {
        return price;
    }

    /**
     * Autoboxes the value; update calls this with getPrice(), which unboxes safely there only
     * because its null guard runs first.
     */
    public void setPrice(double price) {
        this.price.set(price);
    }

    public Long getQty() {
        return qty.get();
    }

    public ObjectProperty<Long> qtyProperty() {
        return qty;
    }

    public void setQty(long qty) {
        this.qty.set(qty);
    }

    public Long getLeavesQty() {
        return leavesQty.get();
    }

    public ObjectProperty<Long> leavesQtyProperty() {
        return leavesQty;
    }

    public void setLeavesQty(long leavesQty) {
        this.leavesQty.set(leavesQty);
    }

    public Double getCashQty() {
        return cashQty.get();
    }

    public ObjectProperty<Double> cashQtyProperty() {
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

    public OrderStatus getStatus() {
        return status.get();
    }

    public ObjectProperty<OrderStatus> statusProperty() {
        return status;
    }

    public void setStatus(OrderStatus status) {
        this.status.set(status);
    }

    public Integer getSessionId() {
        return sessionId.get();
    }

    public ObjectProperty<Integer> sessionIdProperty() {
        return sessionId;
    }

    public void setSessionId(int sessionId) {
        this.sessionId.set(sessionId);
    }

    public String getUserName() {
        return userName.get();
    }

    public ObjectProperty<String> userNameProperty() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName.set(userName);
    }

    public TimeInForce getTimeInForce() {
        return timeInForce.get();
    }

    public ObjectProperty<TimeInForce> timeInForceProperty() {
        return timeInForce;
    }

    public void setTimeInForce(TimeInForce timeInForce) {
        this.timeInForce.set(timeInForce);
    }

    public String getWhoRemoved() {
        return whoRemoved.get();
    }

    public ObjectProperty<String> whoRemovedProperty() {
        return whoRemoved;
    }

    public void setWhoRemoved(String whoRemoved) {
        this.whoRemoved.set(whoRemoved);
    }

    public Date getWhenRemoved() {
        return whenRemoved.get();
    }

    public ObjectProperty<Date> whenRemovedProperty() {
        return whenRemoved;
    }

    public void setWhenRemoved(Date whenRemoved) {
        this.whenRemoved.set(whenRemoved);
    }

    public String getComment() {
        return comment.get();
    }

    public ObjectProperty<String> commentProperty() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment.set(comment);
    }

    /**
     * mmOrder alone cannot tell false from not reported. hasMMOrder records whether setIsMMOrder
     * was called, so update copies the flag only from a report that carried it.
     */
    private boolean mmOrder;
    private boolean hasMMOrder;

    /**
     * True for a market-maker order, false for a trader order or when the report did not say.
     */
    public boolean isMMOrder() {
        return mmOrder;
    }

    public void setIsMMOrder(boolean mmOrder) {
        this.mmOrder = mmOrder;
        this.hasMMOrder = true;
    }

    /**
     * Merges a later report of the same order into this one. Each field the report carries
     * (non-null) replaces the held value, and fields it lacks stay as they are, so a report with
     * only a new status and leaves quantity keeps price, account and the rest. The creation time
     * is taken only while none is held, and the row number is never taken.
     */
    public void update(OrderHolder newOrder) {
        // A null report leaves the holder untouched, and merging a holder into itself is skipped
        // because it would only re-set each property.
        if (newOrder == null || newOrder == this) {
            return;
        }
        if (newOrder.getSerial() != null) setSerial(newOrder.getSerial());
        if (newOrder.getInstr() != null) setInstr(newOrder.getInstr());
        if (newOrder.getAcc() != null) setAcc(newOrder.getAcc());
        if (getCreationTime() == null && newOrder.getCreationTime() != null) setCreationTime(newOrder.getCreationTime());
        if (newOrder.getExpireDate() != null) setExpireDate(newOrder.getExpireDate());
        // Example: held price 10.5 and qty 100, then a report with only status FILLED and leaves
        // 0. After these lines price stays 10.5 and qty 100, while status becomes FILLED and
        // leavesQty 0.
        if (newOrder.getPrice() != null) setPrice(newOrder.getPrice());
        if (newOrder.getQty() != null) setQty(newOrder.getQty());
        if (newOrder.getLeavesQty() != null) setLeavesQty(newOrder.getLeavesQty());
        if (newOrder.getCashQty() != null) setCashQty(newOrder.getCashQty());
        if (newOrder.getSide() != null) setSide(newOrder.getSide());
        // Properties are set in this order, so a listener on status runs after price and
        // quantities from the same report are already in place.
        if (newOrder.getStatus() != null) setStatus(newOrder.getStatus());
        if (newOrder.getSessionId() != null) setSessionId(newOrder.getSessionId());
        if (newOrder.getUserName() != null) setUserName(newOrder.getUserName());
        if (newOrder.getTimeInForce() != null) setTimeInForce(newOrder.getTimeInForce());
        if (newOrder.getWhoRemoved() != null) setWhoRemoved(newOrder.getWhoRemoved());
        if (newOrder.getWhenRemoved() != null) setWhenRemoved(newOrder.getWhenRemoved());
        if (newOrder.getComment() != null) setComment(newOrder.getComment());
        // Reads the report's private hasMMOrder directly, so a report that never called
        // setIsMMOrder leaves this holder's flag as it was.
        if (newOrder.hasMMOrder) setIsMMOrder(newOrder.isMMOrder());
    }

    /**
     * Row text for the table filter: serial, instrument, account, user, price, quantities, then
     * side and status in the bundle's language (label.side.*, label.order-status.*; the enum name
     * where the bundle has no key), each followed by ':'. Unset fields appear as "null".
     */
    @Override
    public String getString(ResourceBundle bundle) {
        // Example: serial A1, instrument X, account ACC, user u, price 10.5, qty 100 and leaves 40
        // give "A1:X:ACC:u:10.5:100:40:" followed by the side text and status text, each ending in
        // ':'.
        StringBuilder sb = new StringBuilder();
        sb.append(serial.getValue()).append(":");
        sb.append(instr.getValue()).append(":");
        sb.append(acc.getValue()).append(":");
        sb.append(userName.getValue()).append(":");
        sb.append(price.getValue()).append(":");
        sb.append(qty.getValue()).append(":");
        sb.append(leavesQty.getValue()).append(":");
        sb.append(localized(bundle, "label.side.", side.getValue())).append(":");
        sb.append(localized(bundle, "label.order-status.", status.getValue())).append(":");
        return sb.toString();
    }

    /**
     * Builds the key from the lower-cased toString, e.g. prefix "label.side." and a value whose
     * toString is BUY gives "label.side.buy". With a null bundle or a missing key it falls back to
     * toString without lower-casing.
     */
    private static String localized(ResourceBundle bundle, String prefix, Object value) {
        if (value == null) {
            return "null";
        }
        String key = prefix + value.toString().toLowerCase();
        return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : value.toString();
    }

    /**
     * Null until setSerial is called.
     */
    @Override
    public String getKey() {
        return getSerial();
    }

    @Override
    public String toString() {
        // Uses the enums' own toString rather than the bundle, and ends with a newline so several
        // orders joined together print one per line.
        return "Order " + serial.getValue() + " " + instr.getValue() + " " + acc.getValue() + " "
                + side.getValue() + " " + price.getValue() + " x " + qty.getValue()
                + " leaves " + leavesQty.getValue() + " " + status.getValue() + "\n";
    }
}
