/*
 * Drives the messenger window through the JavaFX toolkit on one side and a plain JabberClient on
 * the other, checking that each action shows up at the opposite end. Every read or change of
 * window state goes through onFx, which runs the call on the FX thread and blocks up to 30 s for
 * its result. waitFor polls a condition every 200 ms for up to 20 s, and onFxQuiet turns any
 * failure into false, so a node not yet built just means keep waiting. texts and buttons walk the
 * node tree depth-first to find what the window shows. The steps of twoUsersChatAndSendFiles build
 * on each other in order: the peer must be online before messages, trader2's tab must exist before
 * replies, and both file transfers use that tab.
 */
package kz.peldarix.next.jabber;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import kz.peldarix.next.jabber.gui.MainFrameController;
import kz.peldarix.next.jabber.model.domain.User;
import kz.peldarix.next.jabber.utils.JabberUtils;

import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The messenger window (GuiClient) against the chat server stand-in, with a second user on a
 * plain JabberClient: roster and presence, messages both ways, files both ways, the online-only
 * list, a refused login.
 */
public class MessengerTest {

    /**
     * Runs once before both tests: starts the chat server if needed, then the FX toolkit.
     */
    @BeforeAll
    static void setUp() throws Exception {
        ChatServerProcess.start();
        try {
            // Platform.startup throws IllegalStateException when the toolkit already runs, for
            // example when another test class in the same JVM started it; only that case is
            // swallowed.
            Platform.startup(() -> { });
        } catch (IllegalStateException alreadyStarted) {
            // the toolkit runs already
        }
        // Otherwise closing the last window, as each test does at its end, would end the FX
        // runtime and later tests could no longer run code on the FX thread.
        Platform.setImplicitExit(false);
    }

    @Test
    void twoUsersChatAndSendFiles() throws Exception {
        // startMessenger builds windows, so it runs on the FX thread; the lambda returns null only
        // because onFx takes a Callable.
        onFx(() -> { new GuiClient().startMessenger(ChatServerProcess.HOST, ChatServerProcess.XMPP_PORT,
                "trader1", "trader1pass", Locale.getDefault()); return null; });
        // findStage also requires a #usersListView, so another window whose title ends the same
        // way is not picked.
        Stage stage = onFx(() -> findStage(" trader1"));
        assertNotNull(stage, "messenger window");
        ListView<User> users = onFx(() -> (ListView<User>) stage.getScene().lookup("#usersListView"));

        JabberClient peer = new JabberClient();
        peer.connect(ChatServerProcess.HOST, ChatServerProcess.XMPP_PORT, "trader2", "trader2pass");
        BlockingQueue<String> peerInbox = new LinkedBlockingQueue<String>();
        BlockingQueue<IncomingFileTransfer> peerFiles = new LinkedBlockingQueue<IncomingFileTransfer>();
        File received = Files.createTempFile("chat-received", ".png").toFile();
        received.deleteOnExit();
        // Every offered file is accepted and saved to received before its transfer is queued; if
        // receiving throws, nothing is queued and the poll further down returns null after 20 s.
        peer.addFileReceiverListener(request -> {
            IncomingFileTransfer in = request.accept();
            try {
                in.recieveFile(received);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            peerFiles.add(in);
        });
        // Only messages with a body are queued, so bodiless messages never satisfy the poll for
        // trader1's reply.
        org.jivesoftware.smack.Chat chat = peer.createChat("trader1@localhost",
                (c, m) -> { if (m.getBody() != null) peerInbox.add(m.getBody()); });
        // This presence is what makes trader2 show as online in trader1's roster, which the next
        // wait checks.
        peer.sendPresence("here");

        // trader2 shows online in trader1's roster
        waitFor(() -> onFxQuiet(() -> users.getItems().stream()
                .anyMatch(u -> "trader2".equals(u.getNick()) && u.isOnline())), "trader2 online");

        // trader2 -> trader1: the message opens trader2's tab
        chat.sendMessage("ping from trader2");
        TabPane tabs = onFx(() -> (TabPane) stage.getScene().lookup("#tabPane"));
        // Until trader2's tab exists, tabContent returns null and texts(null) is an empty list, so
        // the condition stays false and waiting goes on.
        waitFor(() -> onFxQuiet(() -> texts(tabContent(tabs, "trader2")).contains("ping from trader2")), "message shown");

        // after a further presence from trader2 its messages still join the same tab and history
        peer.sendPresence("still here");
        // The pause lets the second presence reach trader1 before the next message, so the check
        // covers a message arriving after a presence change.
        Thread.sleep(500);
        chat.sendMessage("second ping");
        // This wait searches every tab, not only trader2's, so a message landing in a new tab
        // still ends it and the count below then catches the duplicate.
        waitFor(() -> onFxQuiet(() -> tabs.getTabs().stream().anyMatch(t -> texts(((ScrollPane) t.getContent())
                .getContent()).contains("second ping"))), "second message shown");
        // Exactly one tab titled trader2 shows the second message did not open another tab.
        assertEquals(1, onFx(() -> tabs.getTabs().stream().filter(t -> t.getText().equals("trader2")).count()));
        assertTrue(onFx(() -> texts(tabContent(tabs, "trader2")).containsAll(List.of("ping from trader2", "second ping"))),
                "history kept");

        // trader1 -> trader2 through the input and the send button
        onFx(() -> {
            tabs.getSelectionModel().select(findTab(tabs, "trader2"));
            // message bars also hold a "messagePane"; the input is the TextArea one
            stage.getScene().getRoot().lookupAll("#messagePane").stream().filter(n -> n instanceof TextArea)
                    .map(n -> (TextArea) n).findFirst().get().setText("pong from trader1");
            ((Button) stage.getScene().lookup("#sendButton")).fire();
            return null;
        });
        // Waits up to 10 s; a timeout yields null and fails the equality.
        assertEquals("pong from trader1", peerInbox.poll(10, TimeUnit.SECONDS));

        // trader1 sends a screenshot through the roster's context menu; trader2 saves it
        onFx(() -> {
            // trader2 is selected before the right click so the context menu opens with that user
            // chosen.
            users.getSelectionModel().select(users.getItems().stream()
                    .filter(u -> "trader2".equals(u.getNick())).findFirst().get());
            // The event is fired straight at the list: secondary button held, one click, no
            // modifier keys, popupTrigger false, stillSincePress true, no pick result.
            users.fireEvent(new MouseEvent(MouseEvent.MOUSE_CLICKED, 10, 10, 10, 10, MouseButton.SECONDARY, 1,
                    false, false, false, false, false, false, true, false, false, true, null));
            return null;
        });
        // The first showing ContextMenu window is taken to be the user menu.
        ContextMenu menu = onFx(() -> (ContextMenu) Window.getWindows().stream()
                .filter(w -> w instanceof ContextMenu).findFirst().orElse(null));
        assertNotNull(menu, "user context menu");
        // The second menu item is the one that sends the screenshot, so the step depends on the
        // menu's item order.
        onFx(() -> { menu.getItems().get(1).fire(); return null; });
        IncomingFileTransfer in = peerFiles.poll(20, TimeUnit.SECONDS);
        assertNotNull(in, "file offered to trader2");
        waitFor(in::isDone, "file received");
        assertEquals(FileTransfer.Status.complete, in.getStatus());
        // Equal lengths with screenshot.png in the working directory are taken to mean the whole
        // file arrived.
        assertEquals(new File("screenshot.png").length(), received.length());
        waitFor(() -> onFxQuiet(() -> texts(tabContent(tabs, "trader2"))
                .contains(JabberUtils.bundle.getString("label.fileSend.complete"))), "sender sees complete");

        // trader2 sends a file; trader1 gets a bar for it and refuses it
        File sent = Files.createTempFile("chat-sent", ".txt").toFile();
        sent.deleteOnExit();
        Files.writeString(sent.toPath(), "deals of the day");
        // sendFile gets trader1's full address, resource included, as taken from the presence
        // trader2 sees in its roster.
        String trader1Jid = peer.getRoster().getPresence("trader1@localhost").getFrom();
        // trader2 has no window, so a detached tab holding an empty VBox is built on the FX thread
        // to satisfy sendFile's tab argument.
        Tab peerTab = onFx(() -> new Tab("trader1", new ScrollPane(new VBox())));
        onFx(() -> { peer.sendFile(sent.getPath(), trader1Jid, peerTab); return null; });
        waitFor(() -> onFxQuiet(() -> texts(tabContent(tabs, "trader2")).stream()
                .anyMatch(t -> t.contains(sent.getName()))), "incoming file bar");
        onFx(() -> {
            // reduce((a, b) -> b) keeps the last child mentioning the file name, that is the
            // newest bar, in case earlier lines mention it too.
            Node bar = ((VBox) ((ScrollPane) findTab(tabs, "trader2").getContent()).getContent()).getChildren()
                    .stream().filter(n -> texts(n).stream().anyMatch(t -> t.contains(sent.getName())))
                    .reduce((a, b) -> b).get();
            // The cancel button is found by its localized label from the same bundle the window
            // uses.
            buttons(bar).stream().filter(b -> b.getText().equals(JabberUtils.bundle.getString("button.cancel")))
                    .findFirst().get().fire();
            return null;
        });
        // Checked once without polling, so the refusal line must already be in the tab when this
        // next FX call runs.
        assertTrue(onFx(() -> texts(tabContent(tabs, "trader2")).stream()
                .anyMatch(t -> t.startsWith(JabberUtils.bundle.getString("label.fileRejected")))), "refusal shown");

        // with the sort box on online users only, trader2 going offline leaves the list
        User trader2 = onFx(() -> {
            ((ComboBox<MainFrameController.UserSortType>) stage.getScene().lookup("#sortStatus")).getSelectionModel()
                    .select(MainFrameController.UserSortType.ONLY_ONLINE);
            // trader2's User object is captured while it is still listed, so its online flag can
            // still be watched after the filter removes it.
            return users.getItems().stream().filter(u -> "trader2".equals(u.getNick())).findFirst().get();
        });
        peer.disconnect();
        // Waits on the captured User, not on the list, because the list drops trader2 once it goes
        // offline.
        waitFor(() -> onFxQuiet(() -> !trader2.isOnline()), "trader2 offline");
        // An empty list also passes, since allMatch is true for no items.
        assertTrue(onFx(() -> users.getItems().stream().allMatch(User::isOnline)), "online users only");
        onFx(() -> { stage.close(); return null; });
    }

    @Test
    void wrongPasswordIsReported() throws Exception {
        onFx(() -> { new GuiClient().startMessenger(ChatServerProcess.HOST, ChatServerProcess.XMPP_PORT,
                "trader2", "not-the-password", Locale.getDefault()); return null; });
        // Joins all texts of the first stage titled with " trader2" using "|", or gives an empty
        // string when no such window is showing yet, which then fails both checks.
        String shown = onFx(() -> Window.getWindows().stream()
                .filter(w -> w instanceof Stage && ((Stage) w).getTitle() != null
                        && ((Stage) w).getTitle().endsWith(" trader2"))
                .map(w -> String.join("|", texts(w.getScene().getRoot()))).findFirst().orElse(""));
        assertTrue(shown.contains("not-authorized"), shown);
        assertTrue(shown.contains(JabberUtils.bundle.getString("label.connectError")), shown);
        // Closing the error window keeps it from matching lookups by title in later tests.
        onFx(() -> { Window.getWindows().stream().filter(w -> w instanceof Stage).map(w -> (Stage) w)
                .filter(s -> s.getTitle() != null && s.getTitle().endsWith(" trader2")).findFirst()
                .ifPresent(Stage::close); return null; });
    }

    /**
     * Returns null when no stage matches; the title only has to end with titleEnd.
     */
    private static Stage findStage(String titleEnd) {
        return Window.getWindows().stream().filter(w -> w instanceof Stage).map(w -> (Stage) w)
                .filter(s -> s.getTitle() != null && s.getTitle().endsWith(titleEnd)
                        && s.getScene().lookup("#usersListView") != null)
                .findFirst().orElse(null);
    }

    /**
     * Matches the tab text exactly; returns null when no such tab exists.
     */
    private static Tab findTab(TabPane tabs, String nick) {
        return tabs.getTabs().stream().filter(t -> t.getText().equals(nick)).findFirst().orElse(null);
    }

    /**
     * Returns null when the tab is missing; content other than a ScrollPane throws
     * ClassCastException, which onFxQuiet turns into false.
     */
    private static Node tabContent(TabPane tabs, String nick) {
        Tab tab = findTab(tabs, nick);
        return tab == null ? null : ((ScrollPane) tab.getContent()).getContent();
    }

    /**
     * Depth-first, a node's own text before its children's; a Labeled with null text adds nothing,
     * and a null node gives an empty list.
     */
    private static List<String> texts(Node node) {
        List<String> texts = new ArrayList<String>();
        if (node instanceof Labeled && ((Labeled) node).getText() != null) {
            texts.add(((Labeled) node).getText());
        } else if (node instanceof TextInputControl) {
            texts.add(((TextInputControl) node).getText());
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                texts.addAll(texts(child));
            }
        }
        return texts;
    }

    /**
     * Same walk as texts, collecting Buttons in tree order, including the node itself.
     */
    private static List<Button> buttons(Node node) {
        List<Button> buttons = new ArrayList<Button>();
        if (node instanceof Button) {
            buttons.add((Button) node);
        }
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                buttons.addAll(buttons(child));
            }
        }
        return buttons;
    }

    /**
     * Any Throwable from the call, including an AssertionError, goes into the future, so get
     * throws ExecutionException, or TimeoutException after 30 s; calling this on the FX thread
     * would block that thread until the timeout, because the queued call could not run.
     */
    private static <T> T onFx(Callable<T> call) throws Exception {
        CompletableFuture<T> result = new CompletableFuture<T>();
        Platform.runLater(() -> {
            try {
                result.complete(call.call());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /**
     * Every exception, including the 30 s timeout, becomes false so waitFor keeps polling.
     */
    private static boolean onFxQuiet(Callable<Boolean> call) {
        try {
            return onFx(call);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The condition is checked before the deadline, so one already true returns at once; after 20
     * s assertTrue fails with a message naming what was awaited.
     */
    private static void waitFor(BooleanSupplier condition, String what) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out waiting for " + what);
            Thread.sleep(200);
        }
    }
}
