/*
 * Offers a static show method whose body is empty, so calling it does nothing.
 */
package kz.peldarix.next.gui.forms;

public class ProcessIndicator {

    public static void show() {
    }
}
