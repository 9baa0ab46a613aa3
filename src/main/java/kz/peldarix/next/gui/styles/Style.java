package kz.peldarix.next.gui.styles;

import java.net.URISyntaxException;

public class Style {

    /**
     * Created eagerly, so the stylesheet URL is resolved once when the class loads.
     */
    private static final Style instance = new Style();
    public static final String NEXT_CSS = "next.css";

    /**
     * Resolved relative to this class's package, so next.css must sit beside it.
     */
    private String stylePath = getClass().getResource(NEXT_CSS).toExternalForm();

    public static Style getInstance() {
        return instance;
    }

    /**
     *
     * @return NEXT StyleSheets
     */
    public String getStyleSheetsPath(){
        return stylePath;
    }

    public String getIconsFontPath(){
        try {
            // The URI as text, as Font.loadFont(String, double) takes it, from a folder or a jar
            // alike. Returns null if the resource URL cannot be turned into a URI.
            return getClass().getResource("icons/fontawesome-webfont.ttf").toURI().toString();
        }catch (URISyntaxException e){
            e.printStackTrace();
        }
        return null;
    }
}
