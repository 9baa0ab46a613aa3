package kz.peldarix.next.utils.appender;

import javafx.application.Platform;
import javafx.scene.control.TextArea;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * log4j appender that adds each event, formatted by its layout, to a text area (the login form's
 * log). The text is added on the FX thread.
 */
public class FxAppender extends AppenderSkeleton {

    private final TextArea textArea;

    public FxAppender(Layout layout, TextArea textArea) {
        this.layout = layout;
        this.textArea = textArea;
    }

    @Override
    protected void append(LoggingEvent event) {
        if (textArea == null) {
            return;
        }
        StringBuilder text = new StringBuilder(layout.format(event));
        String[] throwable = event.getThrowableStrRep();
        if (layout.ignoresThrowable() && throwable != null) {
            for (String line : throwable) {
                text.append(line).append(Layout.LINE_SEP);
            }
        }
        Platform.runLater(() -> textArea.appendText(text.toString()));
    }

    @Override
    public void close() {
        closed = true;
    }

    @Override
    public boolean requiresLayout() {
        return true;
    }
}
