/*
 * Tests the sub-account dictionary window and the sub-account autocomplete box. Before each test
 * the dictionary file is set aside, overwritten with one UTF-8 entry preceded by a byte order
 * mark, and reloaded into ParseLocalAccDic; after each test the file is restored, or deleted if
 * none existed. The first test adds and deletes entries through the window and reads both the file
 * and the parsed list back. The second builds the box in its own stage and checks its suggestion
 * list as text is typed and as its items are replaced.
 */
package kz.peldarix.next.gui.tables;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import javafx.collections.FXCollections;
import javafx.scene.Scene;
import javafx.scene.control.ListCell;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import kz.peldarix.next.gui.custom.autocomplete.AutoSubAccFillTextBox;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.utils.config.ParseLocalAccDic;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;

/**
 * The broker's sub-account dictionary shows dic/dictionary.dic, and a sub-account added
 * or deleted in it is saved there and fed to the order form's list; the sub-account box suggests
 * the entries of its list that start with the typed text.
 */
@ExtendWith(ApplicationExtension.class)
class SubAccDictionaryTest {

    private final Path dic = Paths.get(ParseLocalAccDic.getDicPath());
    /**
     * Holds the original file bytes, or null when there was no file; this decides whether cleanup
     * restores the file or deletes it.
     */
    private byte[] saved;

    @Start
    void start(Stage stage) {
    }

    @BeforeEach
    void keepDictionary() throws Exception {
        saved = Files.exists(dic) ? Files.readAllBytes(dic) : null;
        Files.createDirectories(dic.getParent());
        // Written with a leading byte order mark and CRLF line endings; the assertions below
        // expect the saved file to have CRLF endings and no byte order mark.
        Files.write(dic, "\uFEFFQW123=First owner\r\n".getBytes(StandardCharsets.UTF_8));
        // Reloads the parsed sub-accounts from the file just written, so the window and the list
        // both start with QW123 only.
        ParseLocalAccDic.getInstance();
        ParseLocalAccDic.fillSubAccounts();
    }

    @AfterEach
    void restoreDictionary() throws Exception {
        FxToolkit.cleanupStages();
        if (saved != null) {
            Files.write(dic, saved);
        } else {
            Files.deleteIfExists(dic);
        }
    }

    @Test
    void addedAndDeletedSubAccountsAreSaved(FxRobot robot) throws Exception {
        // The dictionary window is opened on the FX thread.
        robot.interact(() -> SceneHelper.showWindowDict("/kz/peldarix/next/gui/tables/subaccdictionary.fxml",
                "title.subaccdict", null, true, null));
        TableView<SubAccDictController.SubAccDic> table = robot.lookup("#table").queryAs(TableView.class);
        assertEquals(1, table.getItems().size());
        assertEquals("QW123", table.getItems().get(0).getSubAccNum());

        robot.clickOn("#subAccNumAdd").write("ab12c");
        // The number field upper-cases as it is typed: "ab12c" becomes "AB12C".
        assertEquals("AB12C", robot.lookup("#subAccNumAdd").queryAs(TextField.class).getText());
        robot.clickOn("#subAccOwnerAdd").write("Second owner");
        robot.clickOn(SceneHelper.RES_BUNDLE.getString("subacc.add"));
        TablesFx.waitUntil(() -> table.getItems().size() == 2);
        // The file is rewritten with one NUMBER=Owner entry per line, each ending in CRLF, in the
        // order the entries were added.
        assertEquals("QW123=First owner\r\nAB12C=Second owner\r\n", new String(Files.readAllBytes(dic), StandardCharsets.UTF_8));
        // The new entry also reaches the parsed list that the order form's list is fed from.
        assertTrue(ParseLocalAccDic.getSubAccounts().contains("AB12C=Second owner"));

        // Clicking the number text selects that row, so deleting it leaves only AB12C in the file.
        robot.clickOn("QW123");
        robot.clickOn(SceneHelper.RES_BUNDLE.getString("menu.delete"));
        TablesFx.waitUntil(() -> table.getItems().size() == 1);
        assertEquals("AB12C=Second owner\r\n", new String(Files.readAllBytes(dic), StandardCharsets.UTF_8));
    }

    @Test
    void subAccountBoxSuggestsItsListAndOnlyTheEntriesThatStartWithTheTypedText(FxRobot robot) {
        AutoSubAccFillTextBox<String> box = new AutoSubAccFillTextBox<>(
                FXCollections.observableArrayList("AB111=First", "AB222=Second", "AC333=Third", "QW123=Fourth"));
        robot.interact(() -> {
            Stage stage = new Stage();
            stage.setScene(new Scene(new VBox(box), 300, 100));
            stage.getScene().getStylesheets().add(SceneHelper.CSS);
            stage.show();
        });
        robot.clickOn(box.getTextBox());
        // With no text typed, every entry is suggested.
        assertEquals(4, box.getListView().getItems().size());

        // narrowing from three entries to two leaves the freed row blank
        robot.write("A");
        robot.write("B");
        // Only entries starting with AB remain; AC333 matched after "A" but not after "AB".
        assertEquals(Arrays.asList("AB111=First", "AB222=Second"), box.getListView().getItems());
        // Checked over every visible list cell: an empty cell must have null text.
        assertTrue(box.getListView().lookupAll(".list-cell").stream().map(c -> (ListCell<?>) c)
                .noneMatch(c -> c.isVisible() && c.isEmpty() && c.getText() != null));

        robot.interact(() -> {
            // Both the replaced items and the item added afterwards must reach the suggestions, in
            // that order.
            box.setItems(FXCollections.observableArrayList("ZX999=Fifth"));
            box.addItem("ZX111=Sixth");
        });
        // Erasing the two typed characters and typing Z shows both Z entries, with the added entry
        // after the replacement list.
        robot.eraseText(2).write("Z");
        assertEquals(Arrays.asList("ZX999=Fifth", "ZX111=Sixth"), box.getListView().getItems());
    }
}
