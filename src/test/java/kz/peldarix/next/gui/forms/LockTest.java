/*
 * Tests the screen lock and its delay setting, on a session from TradingSession.start with a main
 * frame shown on its own stage. F11 in any window hides the other windows and disables the main
 * frame's children behind the unblocking stage. A wrong password leaves the refusal shown and the
 * lock in place, while the login's password restores everything. The block-time form's spinner is
 * checked at its lower bound, and the saved delay is read back through TerminalConfig, whose old
 * value is written back afterwards. Windows are found by predicates over Window.getWindows().
 */
package kz.peldarix.next.gui.forms;

import static kz.peldarix.next.gui.forms.TradingSession.bundle;
import static kz.peldarix.next.gui.forms.TradingSession.onFx;
import static kz.peldarix.next.gui.forms.TradingSession.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;

import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.gui.custom.spinner.NextSpinner;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.xml.XmlSerializer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;
import org.testfx.util.WaitForAsyncUtils;

/**
 * F11 locks every window behind the unblocking form, which takes only the login's own
 * password; the block-time form sets the idle delay the login reads.
 */
class LockTest extends FxRobot {

    /**
     * Main frame shared by both tests, created in start and closed in stop.
     */
    private static Stage main;

    @BeforeAll
    static void start() throws Exception {
        TradingSession.start();
        // The stage is made and filled on the FX thread, and onFx returns it.
        main = onFx(() -> {
            Stage s = new Stage();
            SceneHelper.showMainFrame(s);
            return s;
        });
    }

    @AfterAll
    static void stop() {
        onFx(() -> {
            main.close();
            // the closed windows of this test leave the saved layout
            XmlSerializer.getInstance().getElementsToSerialize().removeIf(x -> {
                // Elements without a stage are kept.
                Stage s = XmlSerializer.getInstance().getSerializableStage(x);
                return s != null && !s.isShowing();
            });
            return null;
        });
    }

    @Test
    void f11LocksAllWindowsAndOnlyTheRightPasswordUnlocks() {
        onFx(() -> {
            // Opens a second window that the lock must hide.
            SceneHelper.showBlockingTime(main);
            return null;
        });
        Stage other = stage(s -> s instanceof BlockingTimeFrame).get();
        // F11 goes to that window rather than the main frame, so the lock is shown to start from
        // any window.
        clickOn(other.getScene().getRoot()).push(KeyCode.F11);
        waitFor(() -> unblocking().isPresent() && !other.isShowing());
        // While locked, every child of the main frame's root is disabled.
        assertTrue(main.getScene().getRoot().getChildrenUnmodifiable().stream().allMatch(n -> n.isDisabled()));

        Stage lock = unblocking().get();
        // The lookup spans all windows; the unblocking stage holds this id.
        PasswordField pass = lookup("#blockPassField").query();
        clickOn(pass).write("Wrong1pass!");
        // Enter as the desktop delivers it: pressed, then typed ("\r")
        interact(() -> {
            pass.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            pass.fireEvent(new KeyEvent(KeyEvent.KEY_TYPED, "\r", "", KeyCode.UNDEFINED, false, false, false, false));
        });
        Label refusal = lookup("#blockStatus").query();
        // The refusal shows the wrongPass message.
        waitFor(() -> bundle().getString("message.wrongPass").equals(refusal.getText()));
        // The pause and FX flush give a later handler of the typed "\r" time to act before the
        // label is checked again.
        sleep(300);
        WaitForAsyncUtils.waitForFxEvents();
        // the refusal stays: the Enter that sent it does not wipe it
        assertEquals(bundle().getString("message.wrongPass"), refusal.getText());
        assertTrue(lock.isShowing());
        assertFalse(other.isShowing());

        // Clears the wrong text so the right password is not appended to it.
        interact(() -> pass.setText(""));
        clickOn(pass).write("Trader1pass!").push(KeyCode.ENTER);
        // Unlocking closes the lock and shows the hidden window again.
        waitFor(() -> !lock.isShowing() && other.isShowing());
        assertTrue(main.getScene().getRoot().getChildrenUnmodifiable().stream().noneMatch(n -> n.isDisabled()));
        interact(other::close);
    }

    @Test
    void blockTimeFormSavesTheDelayTheLoginReads() {
        // Current delay, or 15 when unset, kept for the finally block.
        String old = TerminalConfig.getInstance().getProperty(TerminalConfig.BLOCKING_DELAY_GRANULARITY_MIN, "15");
        onFx(() -> SceneHelper.showWindow("/kz/peldarix/next/gui/forms/blockingTimeForm.fxml", "title.blockingTime", false, main));
        Stage form = stage(s -> s.getScene() != null && "blockingForm".equals(s.getScene().getRoot().getId())).get();
        try {
            // The form's NextSpinner is found by type; query returns the first match.
            NextSpinner spinner = from(form.getScene().getRoot()).lookup((java.util.function.Predicate<javafx.scene.Node>) n -> n instanceof NextSpinner).query();
            // the down arrow stops at the form's minimum, 0
            interact(() -> spinner.setNumber(java.math.BigDecimal.ZERO));
            clickOn(from(spinner).lookup("#" + NextSpinner.SPINNER_BUTTON_DOWN).queryButton());
            // At 0 the down arrow leaves the value at 0.
            assertEquals(0, spinner.getNumber().intValue());
            interact(() -> spinner.setNumber(java.math.BigDecimal.valueOf(3)));
            // Save is found by its label, and it closes the form.
            clickOn(bundle().getString("button.save"));
            waitFor(() -> !form.isShowing());
            // as LoginController reads it to start the idle blocker
            assertEquals(3L, Long.parseLong(TerminalConfig.getInstance().getProperty("block.delay.granularity.min", "15")));
        } finally {
            // The old delay is set and stored again even when an assertion fails.
            TerminalConfig.getInstance().set(TerminalConfig.BLOCKING_DELAY_GRANULARITY_MIN, old);
            TerminalConfig.getInstance().store();
        }
    }

    /**
     * The lock window is the showing stage whose root id equals UNBLOCKING_STAGE_PANE; empty when
     * none is showing.
     */
    private static Optional<Stage> unblocking() {
        return find(s -> s.isShowing() && s.getScene() != null
                && SceneHelper.UNBLOCKING_STAGE_PANE.equals(s.getScene().getRoot().getId()));
    }

    /**
     * Waits until a stage matches, then looks it up again; the result can still be empty if that
     * stage closed in between.
     */
    private static Optional<Stage> stage(java.util.function.Predicate<Stage> p) {
        waitFor(() -> find(p).isPresent());
        return find(p);
    }

    /**
     * First stage in Window.getWindows() order that matches the predicate.
     */
    private static Optional<Stage> find(java.util.function.Predicate<Stage> p) {
        return Window.getWindows().stream().filter(w -> w instanceof Stage).map(w -> (Stage) w).filter(p).findFirst();
    }
}
