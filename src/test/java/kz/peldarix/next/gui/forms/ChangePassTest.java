/*
 * Drives the change-password form end to end on the session that TradingSession.start logs in. The
 * test fills the form on the FX thread and waits for its status text to react. It then uses the
 * generate button and submits, and checks that the button panel swaps submit for OK once the
 * exchange confirms. The finally block closes the form and drops closed windows from
 * XmlSerializer's saved set. It then calls restore, so later tests in the same JVM can log in with
 * PASS again even when an assertion failed.
 */
package kz.peldarix.next.gui.forms;

import static kz.peldarix.next.gui.forms.TradingSession.bundle;
import static kz.peldarix.next.gui.forms.TradingSession.onFx;
import static kz.peldarix.next.gui.forms.TradingSession.waitFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import kz.peldarix.fix.UserRequestType;
import kz.peldarix.fix.messages.UserRequest;
import kz.peldarix.fix.messages.UserResponse;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.fix.QuickFixClient;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.xml.XmlSerializer;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.FixUpdate;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.testfx.api.FxRobot;

/**
 * The change-password form refuses a weak password by its rules, takes the generator's,
 * sends it to the exchange stand-in and shows its answer.
 */
class ChangePassTest extends FxRobot {

    /**
     * The login's password before the test; restore sets it back after the generated one has
     * replaced it.
     */
    private static final String PASS = "Trader1pass!";

    @BeforeAll
    static void start() throws Exception {
        TradingSession.start();
    }

    @Test
    void weakPasswordIsRefusedGeneratedOneIsSentAndAnswered() throws Exception {
        // showWindow must run on the FX thread, so onFx hands it over; the stage then appears
        // asynchronously, hence the wait below.
        onFx(() -> SceneHelper.showWindow("/kz/peldarix/next/gui/forms/changePass.fxml", "title.changePass", false, null));
        // form() gives null until a showing stage holds the generated-password field.
        waitFor(() -> form() != null);
        Stage stage = form();
        Parent root = stage.getScene().getRoot();
        // Fields are looked up from this form's root, so the same ids in other open windows are
        // not matched.
        PasswordField old = from(root).lookup("#passField").query();
        PasswordField newPass = from(root).lookup("#newPassField").query();
        PasswordField conf = from(root).lookup("#newPassConfField").query();
        TextField generated = from(root).lookup("#newPassFieldGen").query();
        Button submit = from(root).lookup("#submitButton").query();
        Text status = from(root).lookup("#statusText").query();

        // All three fields are set in one FX task; weakpass1 has no upper-case letter, so the
        // status must show the upper-case rule.
        interact(() -> {
            old.setText(PASS);
            newPass.setText("weakpass1");
            conf.setText("weakpass1");
        });
        waitFor(() -> bundle().getString("password.status.upper").equals(status.getText()));
        // A refused password keeps submit disabled.
        assertTrue(submit.isDisabled());

        // Generating shows the generated-password field and leaves newPassField empty, as the
        // asserts below check; only the confirmation still has to be typed.
        clickOn((Button) from(root).lookup("#generatePass").query());
        String pass = generated.getText();
        assertTrue(generated.isVisible());
        assertEquals("", newPass.getText());
        interact(() -> conf.setText(pass));
        // Confirming with the generated value enables submit and clears the status.
        waitFor(() -> !submit.isDisabled() && "".equals(status.getText()));

        try {
            clickOn(submit);
            // The answer comes back asynchronously through the client, and only then does the
            // status turn to the pass_changed message.
            waitFor(() -> bundle().getString("message.passChange-status.pass_changed").equals(status.getText()));
            HBox buttons = from(root).lookup("#buttonPanel").query();
            assertTrue(buttons.getChildren().contains(from(root).lookup("#okButton").query()));
            assertFalse(buttons.getChildren().contains(submit));
        } finally {
            interact(() -> {
                stage.close();
                // the closed windows of this test leave the saved layout
                XmlSerializer.getInstance().getElementsToSerialize().removeIf(x -> {
                    Stage s = XmlSerializer.getInstance().getSerializableStage(x);
                    return s != null && !s.isShowing();
                });
            });
            // restore runs outside interact because it blocks for up to 15 seconds waiting for an
            // answer, which must not hold the FX thread.
            restore(pass);
        }
    }

    /**
     * Finds the form among all windows by its generated-password field; the first showing match
     * wins, or null when none is open yet.
     */
    private static Stage form() {
        return Window.getWindows().stream().filter(w -> w instanceof Stage && w.isShowing()).map(w -> (Stage) w)
                .filter(s -> s.getScene() != null && s.getScene().getRoot().lookup("#newPassFieldGen") != null)
                .findFirst().orElse(null);
    }

    /** Puts trader1's password back on the stand-in for the other tests of this JVM. */
    private static void restore(String current) throws InterruptedException {
        // Counted down by the first UserResponse wrapped in a FixUpdate, whichever request it
        // answers.
        CountDownLatch answered = new CountDownLatch(1);
        EventBus.Listener l = (event, data) -> {
            if (data instanceof FixUpdate && ((FixUpdate) data).getMessage() instanceof UserResponse) {
                answered.countDown();
            }
        };
        // The listener is in place before sending, so a quick answer cannot be missed.
        TradeClient.getInstance().getEventBus().addListener(l);
        // Changes the login's password from the generated value back to PASS, using a fresh
        // reference from QuickFixClient.
        TradeClient.getInstance().sendMessage(new UserRequest().setRef(QuickFixClient.nextRef())
                .setReqType(UserRequestType.CHANGE_PASS).setUsername(TradeClient.getInstance().getLogin())
                .setPassword(current).setNewPass(PASS));
        answered.await(15, TimeUnit.SECONDS);
        // Removed even after a timeout, so it does not count answers meant for later tests.
        TradeClient.getInstance().getEventBus().removeListener(l);
    }
}
