/*
 * Builds the chat-window bars from message-bar.fxml, one for each chat message, incoming file
 * offer or outgoing file send. Each static factory loads the FXML, takes the controller, stores
 * the request or transfer on it and calls setMessage, which drops the two unused sections so only
 * one stays. For an incoming offer, save checks the target path, accepts the offer and waits on a
 * background thread before showing open buttons. For an outgoing send, updateOutgoingFileStatus
 * polls from its own thread and updates the label through Platform.runLater.
 */
package kz.peldarix.next.jabber.gui;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import kz.peldarix.next.jabber.utils.JabberUtils;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smackx.filetransfer.FileTransfer;
import org.jivesoftware.smackx.filetransfer.FileTransferRequest;
import org.jivesoftware.smackx.filetransfer.IncomingFileTransfer;
import org.jivesoftware.smackx.filetransfer.OutgoingFileTransfer;

/**
 * The MessageBarController manages the GUI of a single incoming/outgoing
 * message or file transfer bar.
 */
public class MessageBarController implements Initializable {

    /**
     * Chooses which of the three sections of the bar setMessage keeps; the other two are removed
     * from mainPane.
     */
    public enum MessageType { MESSAGE, INCOMING_FILE, OUTGOING_FILE }

    /**
     * Shared by all factories for the header time, e.g. 09:03:07 yields "user (09:03:07) :".
     */
    public static final DateFormat DATE_FORMAT = new SimpleDateFormat("HH:mm:ss");

    @FXML private VBox mainPane;
    @FXML private Label headerLabel;
    @FXML private StackPane messagePane;
    @FXML private ScrollFreeTextArea messageText;

    /**
     * Incoming-offer section; openFileFolderButtons is detached in initialize and put back only
     * after a complete receive.
     */
    @FXML private VBox incomingFile;
    @FXML private Label incomingFileMsg;
    @FXML private HBox saveCancelButtons;
    @FXML private HBox openFileFolderButtons;

    @FXML private VBox outgoingFile;
    @FXML private Label outgoingFileMsg;
    @FXML private Button cancelFileSendingButton;
    @FXML private HBox outgoingFileBox;

    private static final Logger log = Logger.getLogger(MessageBarController.class);

    /**
     * Set only by createFileReceiverBox, the only bar that keeps the save and cancel buttons that
     * read it.
     */
    private FileTransferRequest request;
    /**
     * Absolute path of the saved file, set in save; openFile and openFolder do nothing while it is
     * null.
     */
    private String path;
    /**
     * Set only by createFileOutgoingBox, before the polling thread that reads it is started.
     */
    private OutgoingFileTransfer transfer;

    /**
     * Runs inside fxmlLoader.load, so it runs before any factory sets request or transfer.
     */
    @Override public void initialize(URL url, ResourceBundle resourceBundle) {
        messageText.getTextArea().setEditable(false);
        incomingFile.getChildren().remove(openFileFolderButtons);
    }

    public void setHeaderStyle(String id) {
        headerLabel.setId(id);
    }

    /**
     * This method changes visibility of the corresponding part of message-bar.fxml.
     */
    public void setMessage(String header, String message, MessageType type) {
        // With both null the method returns before removing anything, so all three sections stay
        // and the header is unchanged; a null message with a header still goes on.
        if (message == null && header == null) {
            return;
        } else if (type == MessageType.INCOMING_FILE) {
            mainPane.getChildren().removeAll(messagePane, outgoingFile);
            incomingFileMsg.setText(message);
        } else if (type == MessageType.OUTGOING_FILE) {
            mainPane.getChildren().removeAll(messagePane, incomingFile);
            outgoingFileMsg.setText(message);
        } else {
            mainPane.getChildren().removeAll(incomingFile, outgoingFile);
            messageText.getTextArea().setText(message);
        }
        headerLabel.setText(header);
    }

    /**
     * Message bar for plain chat text; headerId becomes the id of the header label, which styles
     * it.
     */
    public static Pane createMessageBox(String senderName, Date time,
                                        String body, String headerId) {
        FXMLLoader fxmlLoader = new FXMLLoader(
                MessageBarController.class.getResource(
                        "/kz/peldarix/next/jabber/gui/message-bar.fxml"), JabberUtils.bundle);
        Pane pane = null;
        try {
            pane = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        MessageBarController controller = fxmlLoader.getController();

        String header = senderName + " (" + DATE_FORMAT.format(time) + ") :";
        controller.setMessage(header, body, MessageType.MESSAGE);
        controller.setHeaderStyle(headerId);

        return pane;
    }

    public static Pane createFileReceiverBox(FileTransferRequest request, String senderName) {
        // Offer text is sender, localized label, file name and the size from the request followed
        // by a byte unit, e.g. "user <label> report.pdf (2048 байт)".
        String body = senderName + " " + JabberUtils.bundle.getString("label.sendFile") +
                " " + request.getFileName() + " (" + request.getFileSize() + " " + "байт)";
        FXMLLoader fxmlLoader = new FXMLLoader(
                MessageBarController.class.getResource(
                        "/kz/peldarix/next/jabber/gui/message-bar.fxml"), JabberUtils.bundle);
        Pane pane = null;
        try {
            pane = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        MessageBarController controller = fxmlLoader.getController();
        // Each bar keeps its own request, so its buttons act on the file it shows.
        controller.request = request;

        // Uses the time the bar is built, not a time carried by the request.
        String header = senderName + " (" + DATE_FORMAT.format(new Date()) + ") :";
        controller.setMessage(header, body, MessageType.INCOMING_FILE);
        controller.setHeaderStyle("incoming");
        return pane;
    }

    public static Pane createFileOutgoingBox(String senderName,
                                             OutgoingFileTransfer outgoingTransfer) {
        FXMLLoader fxmlLoader = new FXMLLoader(
                MessageBarController.class.getResource(
                        "/kz/peldarix/next/jabber/gui/message-bar.fxml"), JabberUtils.bundle);
        Pane pane = null;
        try {
            pane = fxmlLoader.load();
        } catch (IOException e) {
            e.printStackTrace();
        }
        MessageBarController controller = fxmlLoader.getController();
        // Must be set before updateOutgoingFileStatus below, whose thread reads this field at
        // once.
        controller.transfer = outgoingTransfer;

        String header = senderName + " (" + DATE_FORMAT.format(new Date()) + ") :";
        // The negotiating label stays until the polling thread sees the transfer done.
        controller.setMessage(header, JabberUtils.bundle.getString("label.fileSend.negotiating"),
                MessageType.OUTGOING_FILE);
        controller.setHeaderStyle("outgoing");
        controller.updateOutgoingFileStatus();
        return pane;
    }

    /**
     * The worker sleeps one second per pass and queues a check on the FX thread; that check
     * re-reads isDone, so the label changes only once the transfer has finished.
     */
    public void updateOutgoingFileStatus() {
        new Thread(new Runnable() {
            public void run() {
                // Poll the transfer once a second until it is done, then show its final status
                while (!transfer.isDone()) {
                    try {
                        Thread.sleep(1000);
                        Platform.runLater(new Runnable(){
                            public void run() {
                                if (transfer.isDone()) {
                                    // The bundle key is "label.fileSend." plus the lowercased
                                    // status text, so the bundle needs a key for each final status
                                    // the transfer can reach.
                                    String text = JabberUtils.bundle.getString("label.fileSend." +
                                            transfer.getStatus().toString().toLowerCase());
                                    outgoingFileMsg.setText(text);
                                    // The button is disabled and then removed so a finished
                                    // transfer offers no cancel action.
                                    cancelFileSendingButton.setDisable(true);
                                    outgoingFileBox.getChildren().remove(cancelFileSendingButton);
                                }
                            }
                        });
                    } catch (Exception e) {
                        log.error(e.getMessage());
                    }
                    // An error status is logged on each pass of the loop that sees it.
                    if (transfer.getStatus().equals(FileTransfer.Status.error)) {
                        log.error(transfer.getError());
                    }
                }
                // Logged once from the worker thread after the loop ends, with the final status,
                // progress and any error.
                log.info("Status: " + transfer.getStatus() +
                        " | Progress: " + transfer.getProgress() +
                        " | Error: " + transfer.getError() +
                        " | Exception: " + transfer.getException()
                );
            }
        }).start();
    }

    @FXML private void save() {
        DirectoryChooser directoryChooser = new DirectoryChooser();
        // Returns null when the dialog is dismissed; then nothing changes and the offer stays
        // pending with its buttons.
        File selectedDirectory = directoryChooser.showDialog(null);
        if (selectedDirectory != null) {
            // Only the last name component of the offered name is used, e.g. "../x/report.pdf"
            // becomes "report.pdf" inside the chosen directory.
            File target = new File(selectedDirectory, new File(request.getFileName()).getName());
            // The check still matters for names like "..", which getName keeps as ".."; the target
            // then resolves to the parent directory, fails the check and the offer is rejected.
            if (!isInsideDirectory(selectedDirectory, target)) {
                log.error("Invalid file name '" + request.getFileName() + "'");
                request.reject();
                return;
            }
            // The offer is accepted only after the target path has passed the check.
            final IncomingFileTransfer transfer = request.accept();
            try {
                path = target.getAbsolutePath();
                transfer.recieveFile(new File(path));
                // Removing the buttons keeps the same offer from being saved or rejected a second
                // time.
                incomingFile.getChildren().remove(saveCancelButtons);
                // recieveFile only starts the download on a thread of its own, so the result is
                // shown once the transfer is done.
                new Thread(new Runnable() {
                    public void run() {
                        while (!transfer.isDone()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {
                                log.error(e.getMessage());
                            }
                        }
                        // The label and buttons are changed on the FX thread, as JavaFX requires
                        // for live scene nodes.
                        Platform.runLater(new Runnable() {
                            public void run() {
                                // A transfer that ends in any status other than complete shows
                                // that status's label, and the open buttons stay hidden.
                                if (transfer.getStatus() != FileTransfer.Status.complete) {
                                    incomingFileMsg.setText(JabberUtils.bundle.getString("label.fileSend." +
                                            transfer.getStatus().toString().toLowerCase()));
                                    return;
                                }
                                log.info("File '" + transfer.getFileName() + "' received successfully");
                                incomingFile.getChildren().add(openFileFolderButtons);
                                String text = JabberUtils.bundle.getString("label.fileReceived");
                                // The localized text holds the placeholder word "filename", which
                                // is replaced by the received file's name.
                                text = text.replace("filename", transfer.getFileName());
                                incomingFileMsg.setText(text);
                            }
                        });
                    }
                }).start();
            } catch (XMPPException ex) {
                log.error(ex.getMessage());
            }
        }
    }

    /**
     * Canonical paths resolve ".." and links first; Path.startsWith compares whole name
     * components, so "/tmp/dirx" does not count as inside "/tmp/dir", and the directory itself
     * gives false.
     */
    private static boolean isInsideDirectory(File directory, File file) {
        try {
            File base = directory.getCanonicalFile();
            File target = file.getCanonicalFile();
            return !target.equals(base) && target.toPath().startsWith(base.toPath());
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, which makes save reject the offer.
            return false;
        }
    }

    /**
     * Rejects the offer, removes the save and cancel buttons and shows the rejected label with the
     * quoted file name.
     */
    @FXML private void cancel() {
        log.info("File '" + request.getFileName() + "' rejected");
        request.reject();
        incomingFile.getChildren().remove(saveCancelButtons);
        String text = JabberUtils.bundle.getString("label.fileRejected") + " '" + request.getFileName() + "'";
        incomingFileMsg.setText(text);
    }

    /**
     * Opens the folder that holds the saved file in the system file handler.
     */
    @FXML private void openFolder() {
        Desktop desktop = Desktop.getDesktop();
        if (path != null) {
            try {
                File file = new File(path);
                desktop.open(file.getParentFile());
            } catch (IOException e) {
                log.error(e.getMessage());
            }
        }
    }

    @FXML private void openFile() {
        Desktop desktop = Desktop.getDesktop();
        if (path != null) {
            try {
                // Hands the saved file to the system's default application for its type.
                desktop.open(new File(path));
            } catch (IOException e) {
                log.error(e.getMessage());
            }
        }
    }

    /**
     * Only the button is removed here; the polling thread shows whatever final status the transfer
     * reports once it is done.
     */
    @FXML private void cancelFileSending() {
        transfer.cancel();
        outgoingFileBox.getChildren().remove(cancelFileSendingButton);
    }
}
