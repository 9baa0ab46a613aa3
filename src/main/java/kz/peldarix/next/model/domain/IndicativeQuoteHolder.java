/*
 * Holds one indicative quote's fields as JavaFX object properties, each starting null, so a field
 * never set reads as null rather than zero. Setters taking primitives box the value. The
 * xxxProperty accessors hand out the live property, so observers see each later set. getKey
 * exposes the id as the Holder key.
 */
package kz.peldarix.next.model.domain;

import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * Indicative (non-binding) two-way quote of a member for one instrument, keyed by its exchange id.
 */
public class IndicativeQuoteHolder implements Holder {
    /**
     * Every field starts with a null value, and the boxed types let a getter report "not yet set"
     * as null; unboxing such a null into a primitive throws NullPointerException.
     */
    private final ObjectProperty<Long> id = new SimpleObjectProperty<>();
    private final ObjectProperty<Integer> number = new SimpleObjectProperty<>();
    private final ObjectProperty<String> instrSymbol = new SimpleObjectProperty<>();
    private final ObjectProperty<String> memberName = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> buyPrice = new SimpleObjectProperty<>();
    private final ObjectProperty<Double> sellPrice = new SimpleObjectProperty<>();
    private final ObjectProperty<Long> buyVolume = new SimpleObjectProperty<>();
    private final ObjectProperty<Long> sellVolume = new SimpleObjectProperty<>();
    private final ObjectProperty<String> status = new SimpleObjectProperty<>();
    private final ObjectProperty<Date> creationTime = new SimpleObjectProperty<>();
    private final ObjectProperty<String> comment = new SimpleObjectProperty<>();

    /**
     * Null until the exchange has accepted the quote; a null id marks an unsent row.
     */
    public Long getId() {
        return id.get();
    }

    /**
     * Takes a primitive, so once set the id can be changed through this method but never cleared
     * back to null.
     */
    public void setId(long id) {
        this.id.set(id);
    }

    /**
     * Null until setNumber is called; unlike the id it plays no part in the key.
     */
    public Integer getNumber() {
        return number.get();
    }

    public ObjectProperty<Integer> numberProperty() {
        return number;
    }

    public void setNumber(int number) {
        this.number.set(number);
    }

    public String getInstrSymbol() {
        return instrSymbol.get();
    }

    public ObjectProperty<String> instrSymbolProperty() {
        return instrSymbol;
    }

    public void setInstrSymbol(String instrSymbol) {
        this.instrSymbol.set(instrSymbol);
    }

    public String getMemberName() {
        return memberName.get();
    }

    public ObjectProperty<String> memberNameProperty() {
        return memberName;
    }

    public void setMemberName(String memberName) {
        this.memberName.set(memberName);
    }

    /**
     * Each price and volume getter returns null until its setter has run, so callers must check
     * before unboxing to double or long.
     */
    public Double getBuyPrice() {
        return buyPrice.get();
    }

    public ObjectProperty<Double> buyPriceProperty() {
        return buyPrice;
    }

    public void setBuyPrice(double buyPrice) {
        this.buyPrice.set(buyPrice);
    }

    public Double getSellPrice() {
        return sellPrice.get();
    }

    public ObjectProperty<Double> sellPriceProperty() {
        return sellPrice;
    }

    public void setSellPrice(double sellPrice) {
        this.sellPrice.set(sellPrice);
    }

    public Long getBuyVolume() {
        return buyVolume.get();
    }

    public ObjectProperty<Long> buyVolumeProperty() {
        return buyVolume;
    }

    public void setBuyVolume(long buyVolume) {
        this.buyVolume.set(buyVolume);
    }

    public Long getSellVolume() {
        return sellVolume.get();
    }

    public ObjectProperty<Long> sellVolumeProperty() {
        return sellVolume;
    }

    public void setSellVolume(long sellVolume) {
        this.sellVolume.set(sellVolume);
    }

    public String getStatus() {
        return status.get();
    }

    public ObjectProperty<String> statusProperty() {
        return status;
    }

    public void setStatus(String status) {
        this.status.set(status);
    }

    public Date getCreationTime() {
        return creationTime.get();
    }

    public ObjectProperty<Date> creationTimeProperty() {
        return creationTime;
    }

    /**
     * Stores the given Date object itself, so a caller that later mutates that Date changes this
     * quote's creation time too.
     */
    public void setCreationTime(Date creationTime) {
        this.creationTime.set(creationTime);
    }

    public void setComment(String comment) {
        this.comment.set(comment);
    }

    /**
     * The exchange id; null for a quote not yet sent, which is never stored.
     */
    @Override
    public Long getKey() {
        // Delegates to getId, so key and id can never disagree; anything keyed by this must wait
        // until setId has run.
        return getId();
    }
}
