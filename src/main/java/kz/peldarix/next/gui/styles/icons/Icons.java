/*
 * Names of icon-font glyphs, given as private-use code points, and file names of images that
 * getImg loads.
 */
package kz.peldarix.next.gui.styles.icons;

import javafx.scene.image.Image;

public class Icons {
    public static final String SEARCH = "\uf002";
    public static final String COLLAPSE_HOR = "\uf100";
    public static final String EXPAND_HOR = "\uf101";
    public static final String COLLAPSE_VER = "\uf102";
    public static final String EXPAND_VER = "\uf103";
    public static final String INFO = "\uf129";
    public static final String QUOTES_NEW_STYLE = "\uf04c";
    public static final String QUOTES_OLD_STYLE = "\uf0ae";
    public static final String QUOTES_TABLE = "\uf022";
    public static final String COPY = "\uf0c5";
    public static final String KEY = "\uf084";
    public static final String NO_MESSAGES = "\uf003";
    public static final String GOT_MESSAGES = "\uf0e0";

    public static final String IMG_ARROW_UP = "arrow-up-green.png";
    public static final String IMG_ARROW_DWN = "arrow-down-red.png";

    public static final String LOADING_GIF = "loading.gif";
    public static final String LOADING_BOLD_GIF = "loading-bold.gif";

    public static final String LOGO = "logo.png";
    public static final String IMG_ERROR = "error-icon.png";

    /**
     * Loads the named file relative to this class's package on the classpath; each call decodes a
     * new Image.
     */
    public static Image getImg(String imgName){
        return new Image(Icons.class.getResourceAsStream(imgName));
    }

}
