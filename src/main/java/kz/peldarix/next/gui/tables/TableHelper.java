/*
 * Pulls the rendered cells out of a TableRow by reading the "cells" field of the row's first child
 * node through reflection.
 */
package kz.peldarix.next.gui.tables;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableRow;

public class TableHelper {

    /**
     * Returns null instead of throwing when the row has no children, the child's class has no
     * "cells" field or access fails; the stack trace is printed. Callers must check for null.
     */
    public static List<TableCell> getCellsFromRow(TableRow tRow) {
        try {
            Node skin = (Node) tRow.getChildrenUnmodifiable().get(0);
            if (skin == null)
                return null;
            // Reads the private "cells" list of the row's skin via reflection
            Field f = null;
            f = skin.getClass().getDeclaredField("cells");
            f.setAccessible(true);
            return (ArrayList) f.get(skin);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
