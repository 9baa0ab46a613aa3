/*
 * Drives the main chat window: after the FXML loader injects the controls and runs initialize,
 * setClient registers this controller for every packet and for incoming file offers, then loads
 * the roster into the sorted list and opens a chat and a hidden tab for each online user. Presence
 * packets arrive off the FX thread and are replayed on it through Platform.runLater, where they
 * update the user's status, open or drop its session and move it within the list. Sessions are
 * found by exact nick, while tabs are keyed by lower-cased nick, so both must be added and removed
 * together. Outgoing text goes through the session named by the selected tab's title. Incoming
 * messages and file offers are appended to the message column of the sender's tab.
 */
package kz.peldarix.next.jabber.gui;

import java.awt.AWTException;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextArea;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.StringConverter;

import javax.imageio.ImageIO;

import kz.peldarix.next.jabber.JabberClient;
import kz.peldarix.next.jabber.gui.cells.ListViewCell;
import kz.peldarix.next.jabber.model.domain.User;
import kz.peldarix.next.jabber.model.domain.UserSession;
import kz.peldarix.next.jabber.utils.JabberUtils;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smackx.filetransfer.FileTransferListener;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;

/**
 * Implements PacketListener so the client delivers every packet to processPacket, which acts only
 * on Presence packets.
 */
public class MainFrameController implements Initializable, PacketListener {

    /**
     * Example: "alice@host/home" splits at the first slash into the bare address "alice@host".
     */
    public static final String RESOURCE_SEPARATOR = "/"; //разделитель адреса и ресурса в JID

    /**
     * ALL lists every roster user and ONLY_ONLINE lists only online ones; ALL is declared first,
     * so it becomes the default when initSortStatusBox selects the first item.
     */
    public static enum UserSortType {ALL, ONLY_ONLINE}

    /**
     * With no modifiers given, every modifier must be up, so this matches Enter alone; the _ANY
     * combinations below also match plain Enter, which is why ENTER is tested first in the key
     * filter.
     */
    private final KeyCombination ENTER = new KeyCodeCombination(KeyCode.ENTER);
    private final KeyCombination SHIFT_ENTER = new KeyCodeCombination(KeyCode.ENTER, KeyCombination.SHIFT_ANY);
    private final KeyCombination CTRL_ENTER = new KeyCodeCombination(KeyCode.ENTER, KeyCombination.CONTROL_ANY);


    private static final Logger log = Logger.getLogger(MainFrameController.class);

    /**
     * Injected by the FXML loader before initialize runs.
     */
    @FXML private SplitPane mainPane;
    @FXML private TabPane tabPane;
    @FXML private ComboBox<UserSortType> sortStatus;
    @FXML private ListView<User> usersListView;
    @FXML private Button sendButton;
    @FXML private TextArea messagePane;

    /**
     * Set once in setClient; sessions, message sending and the context menu actions all call
     * through it.
     */
    private JabberClient client;
    /**
     * The whole roster from the client; the list view shows a filtered, sorted copy, and getUser
     * searches this list, so users hidden by the filter are still found.
     */
    private ObservableList<User> users;

    /**
     * At most one session per online user: setUserStatus checks getSession before creating one, so
     * repeated presences add no duplicates.
     */
    private List<UserSession> sessions = new ArrayList<UserSession>();
    /**
     * Tabs keyed by lower-cased nick; a tab is built together with its session but reaches the
     * TabPane only on a double-click, a menu action, an incoming message or a file offer.
     */
    private HashMap<String,Tab> userTabs = new HashMap<String, Tab>();
    private ContextMenu contextMenu;

    /**
     * Needs the FXML controls to be injected already, because fillUsers writes into usersListView.
     */
    public void setClient(JabberClient client) { //set Client and Listeners
        this.client = client;
        client.addListener(this, new MyPacketFilter());
        client.addFileReceiverListener(new MyFileTransferListener());
        // заполняем список пользователей
        fillUsers(client);

    }

    private void fillUsers(JabberClient client) {
        users = client.getUsers();
        // заполняем ListView и создаём сессии для пользователей в сети
        if (!users.isEmpty()) {
            // Adds every user whatever the sort box shows; at this point the box holds its
            // default, ALL.
            fillUsersListView(false);
            // The view now holds the whole roster, so every online user gets a session and a tab.
            for (User u : usersListView.getItems()) {
                if (u.isOnline()) {
                    createUserSession(u);
                }
            }
        }
    }

    /**
     * Example: an available presence from "bob@host/pc" gives the address "bob@host"; if that user
     * is in the roster it is marked online, keeps "bob@host/pc" as its full JID and gets a session
     * if it has none.
     */
    private void setUserStatus(Presence presence) {
        String totalName = presence.getFrom();
        Presence.Type type = presence.getType();
        String fullName=totalName;
        // Only the first slash counts; a sender without one is used as it stands.
        if (totalName.contains(RESOURCE_SEPARATOR)) {
            int separatorIdx = totalName.indexOf(RESOURCE_SEPARATOR);
            fullName = totalName.substring(0, separatorIdx);
        }

        User u = getUser(fullName);

        // Presences from addresses not in the roster are ignored.
        if (u != null) {
            u.setStatus(type);
            // The full JID with its resource is what the context menu later passes to sendFile.
            u.setFullJID(totalName);
            if (u.isOnline()) {
                // A further presence from a user already online keeps its chat and history.
                if (getSession(u.getNick()) == null)
                    createUserSession(u);
            } else
                removeUserSession(u);


            // Removing and re-adding the user makes the list redraw that cell with the new status.
            // The sort then moves the user into the online or offline group. An offline user is
            // not re-added while the sort box shows online users only.
            usersListView.getItems().remove(u);
            if (u.isOnline() || sortStatus.getSelectionModel().getSelectedItem() == UserSortType.ALL)
                usersListView.getItems().add(u);
            Collections.sort(usersListView.getItems(), new UserComparator());
        }

    }

    /**
     * Exact, case-sensitive match on the bare address; returns null when no roster entry matches.
     */
    private User getUser(String fullName) {
        for(User u : users){
            if(u.getAddress().equals(fullName)){
                return u;
            }
        }
        return null;
    }


    /**
     * Appends without clearing, so the caller must start from an empty list or entries are
     * doubled; the sort listener clears first.
     */
    private void fillUsersListView(boolean onlyOnline) { //заполняем и сортируем список пользователей
        // initialize selects a sort type before setClient has run, so users is still null then and
        // this return keeps the listener from going further.
        if(users == null || users.isEmpty()){
            return;
        }
        if(!onlyOnline) {
            usersListView.getItems().addAll(users);
        }else {
            for (User u : users) {
                if (u.isOnline()) {
                    usersListView.getItems().add(u);
                }
            }
        }
        Collections.sort(usersListView.getItems(), new UserComparator());
    }



    /**
     * The tab and its message column are built first so the chat's listener already holds the
     * column that incoming messages go into; the chat uses the bare address.
     */
    private void createUserSession(User user) {
        VBox vBox = makeUserChatPane(user.getNick());
        UserSession session = new UserSession(user, client.createChat(user.getAddress(), new MyMessageListener(vBox)));
        sessions.add(session);
    }

    /**
     * Drops the session, closes the tab if it is shown and forgets it, so a later online presence
     * builds a fresh tab with no earlier messages.
     */
    private void removeUserSession(User user) {
        sessions.remove(getSession(user.getNick()));
        Tab userTab = userTabs.get(user.getNick().toLowerCase());
        if(tabPane.getTabs().contains(userTab)){
            tabPane.getTabs().remove(userTab);
        }
        userTabs.remove(user.getNick().toLowerCase());
    }


    /**
     * Runs once the FXML controls are injected, before setClient.
     */
    @Override
    public void initialize(URL url, ResourceBundle bundle) { //инициализация стартового меню сортировки, списка меню чата, списка пользователей и их табов
        initSortStatusBox();
        contextMenu = makeContextMenu();
        usersListView.setCellFactory(new Callback<ListView<User>, ListCell<User>>() {
            @Override
            public ListCell<User> call(ListView<User> listView) {
                return new ListViewCell();
            }
        });
        usersListView.setOnMouseClicked(new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent mouseEvent) {
                User selectedUser =usersListView.getSelectionModel().getSelectedItem();
                // Clicks on an empty selection or an offline user only close the menu, so neither
                // the chat nor the menu is offered for offline users.
                if(selectedUser == null || !selectedUser.isOnline()){
                    contextMenu.hide();
                    return;
                }
                // The click count is checked before the button, so a double right-click opens the
                // tab rather than the menu.
                if (mouseEvent.getClickCount() == 2) {
                    createTab(usersListView.getSelectionModel().getSelectedItem());
                }else if(mouseEvent.getButton() == MouseButton.SECONDARY){
                    contextMenu.show(usersListView,mouseEvent.getScreenX(),mouseEvent.getScreenY());
                    contextMenu.requestFocus();
                }else{
                    contextMenu.hide();
                }
            }
        });

        // An event filter sees the key before the TextArea does, so consuming Enter keeps the area
        // from inserting its own newline.
        messagePane.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent event) {
                // Plain Enter sends; Ctrl+Shift+Enter matches none of the three combinations and
                // is left to the TextArea.
                if (ENTER.match(event)) {
                    sendMess();
                    event.consume();
                } else if (SHIFT_ENTER.match(event) ||
                        CTRL_ENTER.match(event)) {
                    // Because the event is consumed, the newline is inserted by hand, replacing
                    // any selected text just as typing would.
                    messagePane.deleteText(messagePane.getSelection());
                    messagePane.insertText(messagePane.getCaretPosition(),"\n");
                    event.consume();
                }
            }
        });





    }

    /**
     * Both actions act on the user selected in the list, first showing or selecting that user's
     * tab and then handing it to sendFile with the file path and full JID.
     */
    private ContextMenu makeContextMenu() { //собираем контекстное меню
        ContextMenu ctxMenu = new ContextMenu();
        MenuItem sendLog = new MenuItem(JabberUtils.bundle.getString("menu.sendLog"));
        sendLog.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                User selectedUser =usersListView.getSelectionModel().getSelectedItem();
                try {
                    // The menu only opens for online users, and each of them has a tab from
                    // createUserSession.
                    Tab userTab = userTabs.get(selectedUser.getNick().toLowerCase());
                    if(tabPane.getTabs().contains(userTab)){
                        tabPane.getSelectionModel().select(userTab);
                    }else{
                        tabPane.getTabs().add(userTab);
                    }
                    // Looks up the root logger's appender by the name "GENERAL-LOG-FILE"; the cast
                    // requires it to be a FileAppender.
                    FileAppender appender = (FileAppender) Logger.getRootLogger().getAppender("GENERAL-LOG-FILE");
                    client.sendFile(appender.getFile(),selectedUser.getFullJID(),userTab);
                } catch (XMPPException e) {
                    e.printStackTrace();
                }

            }
        });
        MenuItem sendScreen = new MenuItem(JabberUtils.bundle.getString("menu.sendScreen"));
        sendScreen.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent actionEvent) {
                User selectedUser =usersListView.getSelectionModel().getSelectedItem();
                try {
                    // Captures an area the size of the default screen. The image is written to
                    // screenshot.png in the working directory, replacing the previous capture each
                    // time.
                    // AWT's GTK screen grab waits on the GTK loop that this FX thread runs, and hangs.
                    System.setProperty("awt.robot.gtk", "false");
                    BufferedImage image = new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
                    ImageIO.write(image, "png", new File("screenshot.png"));
                    Tab userTab = userTabs.get(selectedUser.getNick().toLowerCase());
                    if(tabPane.getTabs().contains(userTab)){
                        tabPane.getSelectionModel().select(userTab);
                    }else{
                        tabPane.getTabs().add(userTab);
                    }
                    // Sends the same relative path the capture was just written to.
                    client.sendFile("screenshot.png",selectedUser.getFullJID(),userTab);
                } catch (XMPPException e) {
                    e.printStackTrace();
                } catch (AWTException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        ctxMenu.getItems().addAll(sendLog, sendScreen);
        return ctxMenu;
    }

    private void initSortStatusBox() { //подстановка и сортировка списка пользователей
        sortStatus.getItems().addAll(UserSortType.values());
        sortStatus.setConverter(new StringConverter<UserSortType>() {
            @Override
            public String toString(UserSortType type) {
                // Example: ONLY_ONLINE is shown with the bundle text for the key
                // "sortType.only_online".
                return JabberUtils.bundle.getString(String.format("sortType.%s",type.name().toLowerCase()));
            }

            @Override
            public UserSortType fromString(String s) {
                return null;  // do nothing
            }
        });

        sortStatus.valueProperty().addListener(new ChangeListener<UserSortType>() {
            @Override
            public void changed(ObservableValue val, UserSortType oldType, UserSortType newType) {
                UserSortType type = sortStatus.getSelectionModel().getSelectedItem();
                // Clearing first is what keeps fillUsersListView from doubling entries on each
                // switch.
                usersListView.getItems().clear();
                if (type == UserSortType.ALL) {
                    fillUsersListView(false);
                } else {
                    fillUsersListView(true);
                }
            }
        });

        // Selecting ALL here fires the listener above while users is still null.
        sortStatus.getSelectionModel().selectFirst();
    }

    /**
     * Works only once the pane is inside a scene shown in a Stage.
     */
    public Stage getMyStage() {
        return (Stage) mainPane.getScene().getWindow();
    }

    /**
     * The selected tab's title is the nick used to find the session, and its content is the
     * ScrollPane and VBox built by makeUserChatPane, which the casts below rely on.
     */
    @FXML
    private void sendMess() {//отправка сообщения
        String text = messagePane.getText();
        // Only fully empty text is skipped; whitespace-only text is sent.
        if("".equals(text)) return;
        Tab selectedTab = tabPane.getSelectionModel().getSelectedItem();
        // With no tab open the text stays in the box unsent.
        if(selectedTab == null){
            return;
        }
        String toUser= selectedTab.getText();
        UserSession userSession = getSession(toUser);
        userSession.sendMessage(text);
        Pane messageBox = MessageBarController.createMessageBox(client.getUsername(), new Date(), text, "outgoing");
        ScrollPane scrollPane = (ScrollPane) selectedTab.getContent();
        VBox vBox = (VBox) scrollPane.getContent();
        vBox.getChildren().add(messageBox);
        // The box is cleared only after the message is sent and shown.
        messagePane.clear();
    }


    /**
     * Called off the FX thread, so the UI update is posted through Platform.runLater; other packet
     * types fall through, since messages reach the chat listeners instead.
     */
    @Override
    public void processPacket(Packet packet) { //обрабатываем presence-пакеты
        if (packet instanceof Presence) {
            final Presence presence = (Presence) packet;

            Platform.runLater(new Runnable() { //выполняем в потоке JavaFX
                @Override
                public void run() {
                    setUserStatus(presence);
                }
            });
        }
    }
    /**
     * Compares each tab's title with the nick exactly, then adds the tab if it is hidden and
     * selects it.
     */
    private void createTab(User user){
        String nick = user.getNick();
        Iterator<Tab> iter = userTabs.values().iterator();
        while (iter.hasNext()) {
            Tab tab= iter.next();
            if(tab.getText().equals(nick)){
                if(tabPane.getTabs().contains(tab)){
                    tabPane.getSelectionModel().select(tab);
                }else{
                    tabPane.getTabs().add(tab);
                    tabPane.getSelectionModel().select(tab);
                }

            }
        }
    }

    /**
     * One per chat, holding the message column of that user's tab.
     */
    private class MyMessageListener implements MessageListener { //слушатель входящих сообщений
        private final VBox vbox;

        public MyMessageListener(VBox vbox) {
            this.vbox = vbox;
        }

        @Override
        public void processMessage(final Chat chat, final Message message) {
            Platform.runLater(new Runnable() { //выполняем в потоке JavaFX
                @Override
                public void run() {
                    // Messages without a body are not shown.
                    if(message.getBody() != null) {
                        // Example: "bob@host/pc" becomes "bob".
                        String senderName = userNameConverter(message.getFrom());
                        Pane messNode = MessageBarController.createMessageBox(senderName, new Date(),
                                message.getBody(), "incoming");
                        // The tab is found only when the user's nick, lower-cased, equals the
                        // sender's local part; the message is still added to this listener's
                        // column when it is not.
                        Tab userTab = userTabs.get(senderName.toLowerCase());
                        if(userTab != null && !tabPane.getTabs().contains(userTab)){
                            tabPane.getTabs().add(userTab);
                            tabPane.getSelectionModel().select(userTab);
                        }
                        vbox.getChildren().add(messNode);
                        getMyStage().toFront();
                    }

                }
            });
        }
    }

    /**
     * Shows each incoming file offer in the sender's tab, built by MessageBarController.
     */
    private class MyFileTransferListener implements FileTransferListener {

        @Override
        public void fileTransferRequest(final FileTransferRequest request) {
            Platform.runLater(new Runnable() { //выполняем в потоке JavaFX
                @Override
                public void run() {
                    if(request != null) {
                        String senderName = userNameConverter(request.getRequestor());
                        Pane messNode = MessageBarController.createFileReceiverBox(request, senderName);
                        Tab userTab = userTabs.get(senderName.toLowerCase());
                        // Offers from a sender with no tab are not shown.
                        if(userTab != null){
                            if(!tabPane.getTabs().contains(userTab)){
                                tabPane.getTabs().add(userTab);
                                tabPane.getSelectionModel().select(userTab);
                            }
                            ScrollPane scrollPane = (ScrollPane)userTab.getContent();
                            VBox vBox = (VBox) scrollPane.getContent();
                            vBox.getChildren().add(messNode);
                            getMyStage().toFront();
                        }
                    }

                }
            });
        }
    }
    /**
     * Exact, case-sensitive nick match; returns the first session found, or null.
     */
    private UserSession getSession(String userNick) {
        for(UserSession ses: sessions) {
            if (ses.getUser().getNick().equals(userNick)) {
                return ses;
            }
        }
        return null;
    }

    /**
     * Builds the nesting Tab, then ScrollPane, then VBox that sendMess and the file listener
     * unpack by casting.
     */
    private VBox makeUserChatPane(String nick) {
        final Tab userTab = new Tab(nick);
        final ScrollPane scl = new ScrollPane();
        scl.setPrefHeight(300.0);
        scl.setPrefWidth(300.0);
        scl.setVbarPolicy(ScrollPane.ScrollBarPolicy.AS_NEEDED);
        final VBox vbox = new VBox();
        vbox.setMaxWidth(420);
        scl.setContent(vbox);
        // Any change to the column scrolls to the bottom; the scroll is posted with runLater so it
        // runs after the current change is handled.
        vbox.getChildren().addListener(new ListChangeListener<Node>() {
            public void onChanged(Change<? extends Node> change) {
                Platform.runLater(new Runnable() { //прокручиваем к последнему сообщению
                    @Override
                    public void run() {
                        scl.setVvalue(scl.getVmax());
                    }
                });
            }
        });
        userTab.setContent(scl);
        // A closed tab stays in userTabs with its content, so reopening it shows the earlier
        // messages.
        userTab.setOnClosed(new EventHandler<Event>() {
            @Override
            public void handle(Event event) {
                if(tabPane.getTabs().contains(userTab)){
                    tabPane.getTabs().remove(userTab);
                }
            }
        });
        // A later tab for the same nick replaces the earlier one in the map.
        userTabs.put(nick.toLowerCase(), userTab);
        return vbox;
    }
    /**
     * Cuts at the first "@", so "bob@host/pc" gives "bob"; text without "@" and null come back
     * unchanged.
     */
    public String userNameConverter(String senderName){ //конвертируем имя юзера
        if(senderName == null){
            return null;
        }
        if(senderName.contains("@")){
            int idx = senderName.indexOf("@");
            senderName = senderName.substring(0,idx);
        }
        return senderName;
    }

    /**
     * Accepting every packet means processPacket sees all traffic and does the filtering itself.
     */
    private static class MyPacketFilter implements PacketFilter { //пропускает все пакеты

        @Override
        public boolean accept(Packet packet) {
            return true;
        }
    }
    /**
     * Orders online users before offline ones and each group by nick, in case-sensitive String
     * order.
     */
    private static class UserComparator implements Comparator<User>{

        @Override
        public int compare(User u1, User u2) {
            if(u1.isOnline() && u2.isOnline()){
                return u1.getNick().compareTo(u2.getNick());
            }
            if(!u1.isOnline() && !u2.isOnline()){
                return (u1.getNick().compareTo(u2.getNick()));
            }
            // Reached only when exactly one user is online; for u1 online and u2 offline,
            // TRUE.compareTo(FALSE) is 1, and negated to -1 it puts u1 first.
            return (u1.isOnline().compareTo(u2.isOnline())*-1);
        }
    }
}
