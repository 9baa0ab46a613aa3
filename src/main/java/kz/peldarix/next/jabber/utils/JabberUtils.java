/*
 * Loads the messageJabber strings once with a fixed Russian locale.
 */
package kz.peldarix.next.jabber.utils;

import java.util.Locale;
import java.util.ResourceBundle;

public class JabberUtils {
    public static final ResourceBundle bundle = ResourceBundle.getBundle("messageJabber", new Locale("ru","RU"));
}
