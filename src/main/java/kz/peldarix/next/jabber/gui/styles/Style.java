/*
 * Holds one shared instance that resolves jabber.css next to this class into an external URL
 * string for stylesheets.
 */
package kz.peldarix.next.jabber.gui.styles;

public class Style {

    private static final Style instance = new Style();
    public static final String JABBER_CSS = "jabber.css";

    /**
     * The path resolves relative to this class's package, and a missing file ends class setup with
     * a NullPointerException.
     */
    private String stylePath = getClass().getResource(JABBER_CSS).toExternalForm();

    public static Style getInstance() {
        return instance;
    }

    public String getStyleSheetsPath() {
        return stylePath;
    }
}
