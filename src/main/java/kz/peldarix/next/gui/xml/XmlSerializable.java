package kz.peldarix.next.gui.xml;

import org.jdom2.Element;

/**
 * A window whose layout is written to next-window-settings.xml at exit and restored from it at the
 * next login (see XmlSerializer).
 */
public interface XmlSerializable {

    /**
     * @return the element holding this window's layout, or null when there is nothing to save
     */
    Element serialize();

    /**
     * Restores the layout. The element passed is the whole window element, so each implementor
     * looks up its own child by name.
     */
    void deserialize(Element el);
}
