/*
 * Loads the online and offline presence images once, when the class is first used, from files in
 * this package, and hands out the shared Image objects.
 */
package kz.peldarix.next.jabber.gui.styles.icons;

import javafx.scene.image.Image;

public class Icons {

    public static final String IMG_ONLINE = "online.png";
    public static final String IMG_OFFLINE = "offline.png";

    public static Image onlineIcon = getImg(IMG_ONLINE);
    public static Image offlineIcon = getImg(IMG_OFFLINE);

    public static Image getImg(String imgName) {
        // The name resolves relative to this package, and a missing file fails here rather than
        // when the image is drawn.
        return new Image(Icons.class.getResourceAsStream(imgName));
    }

    public static Image getOnlineIcon() {
        return onlineIcon;
    }

    public static Image getOfflineIcon() {
        return offlineIcon;
    }
}
