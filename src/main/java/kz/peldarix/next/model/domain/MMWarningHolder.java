/*
 * Holds one foul record as JavaFX object properties, all null until set. isClose turns the
 * nullable close flag into a plain boolean, reading an unset flag as not closed.
 */
package kz.peldarix.next.model.domain;

import java.util.Date;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * One foul of a market maker's obligations: when it started and ended, its type, and whether it is
 * closed.
 */
public class MMWarningHolder {
    private final ObjectProperty<String> instrSymbol = new SimpleObjectProperty<>();
    private final ObjectProperty<Date> startTime = new SimpleObjectProperty<>();
    private final ObjectProperty<Date> endTime = new SimpleObjectProperty<>();
    private final ObjectProperty<String> type = new SimpleObjectProperty<>();
    private final ObjectProperty<Boolean> close = new SimpleObjectProperty<>();

    public void setInstrSymbol(String instrSymbol) {
        this.instrSymbol.set(instrSymbol);
    }

    public Date getStartTime() {
        return startTime.get();
    }

    public ObjectProperty<Date> startTimeProperty() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime.set(startTime);
    }

    /**
     * Null until setEndTime runs.
     */
    public Date getEndTime() {
        return endTime.get();
    }

    public void setEndTime(Date endTime) {
        this.endTime.set(endTime);
    }

    public String getType() {
        return type.get();
    }

    public ObjectProperty<String> typeProperty() {
        return type;
    }

    public void setType(String type) {
        this.type.set(type);
    }

    /**
     * True once the foul is over.
     */
    public boolean isClose() {
        // Boolean.TRUE.equals avoids the NullPointerException that unboxing an unset value would
        // throw.
        return Boolean.TRUE.equals(close.get());
    }

    /**
     * Takes a primitive, so once set the flag can be flipped between true and false but not
     * returned to null.
     */
    public void setClose(boolean close) {
        this.close.set(close);
    }


}
