/*
 * Builds in code a fixed-size window listing the titles of the stored messages above a close
 * button; clicking a title opens that message in its own form. The list is filled from
 * MessageStore on construction, or shows a no-messages label when the store is empty. A listener
 * on the store then appends labels for messages added later. The constructor only prepares the
 * stage, and show displays it.
 */
package kz.peldarix.next.gui.forms;

import java.util.List;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.gui.helpers.SceneHelper;
import kz.peldarix.next.gui.styles.Style;
import kz.peldarix.next.model.domain.MessageHolder;
import kz.peldarix.next.utils.messanger.MessageStore;

public class MessageStackForm {
  public static final int HEIGHT = 300;
  public static final int WIDTH = 250;
  public static final Insets INSETS = new Insets(10, 6, 10, 6);
  private VBox mainPanel;
  private VBox messagesList;
  private final Stage stage;
  ResourceBundle bundle = TerminalConfig.getInstance().getBundle();

  public MessageStackForm() {

    Label messTitleLab = new Label(bundle.getString("message.all"));

    mainPanel = new VBox(6);
    messagesList = new VBox(3);
    ScrollPane scrolls = new ScrollPane();
    scrolls.setContent(messagesList);
    scrolls.setStyle("-fx-border-color: #c1c1c1");
    // Leaves 30 pixels of the window height, 270 of 300, for the title and button rows.
    scrolls.setPrefHeight(HEIGHT - 30);
    Button closeBtn = new Button(bundle.getString("button.close"));
    closeBtn.setOnAction(event -> close());
    VBox.setMargin(scrolls, INSETS);
    VBox.setMargin(messTitleLab, INSETS);
    VBox butPanel = new VBox();
    VBox.setMargin(butPanel, INSETS);
    butPanel.getChildren().add(closeBtn);
    butPanel.setAlignment(Pos.CENTER_RIGHT);
    mainPanel.getChildren().addAll(messTitleLab, scrolls, butPanel);

    // The store decides here between the placeholder label and one label per existing message.
    if (!MessageStore.getInstance().hasMessages()) {
      messagesList.getChildren().add(new Label(bundle.getString("message.no")));
    } else MessageStore.getInstance().getAllMessages().forEach(this::addMessageLbl);

    stage = new Stage();
    Scene mainScene = new Scene(mainPanel);
    mainScene.getStylesheets().add(Style.getInstance().getStyleSheetsPath());
    stage.setScene(mainScene);
    stage.setWidth(WIDTH);
    stage.setHeight(HEIGHT);
    stage.setResizable(false);

    // Appends a label for each message the reported change lists as added, so the window grows
    // while it is open.
    MessageStore.getInstance().addMessageListener(c -> {
      if (c.next()) {
        List<? extends MessageHolder> added = c.getAddedSubList();
        for (MessageHolder mh : added) addMessageLbl(mh);
      }
    });
  }

  private void addMessageLbl(MessageHolder mh) {
    Label l = new Label(mh.getTitle());
    // Clicking a title passes its holder to SceneHelper.showMessageForm.
    l.setOnMouseClicked(event -> SceneHelper.showMessageForm(mh));
    // The label is attached on the FX thread through runLater, and labels appear in the order they
    // are posted.
    Platform.runLater(() -> messagesList.getChildren().add(l));
  }

  private void close() {
    // The window is looked up through the panel's scene, so this closes the stage the constructor
    // built.
    Stage stage = (Stage) mainPanel.getScene().getWindow();
    stage.close();
  }

  public void show() {
    stage.show();
  }


}
