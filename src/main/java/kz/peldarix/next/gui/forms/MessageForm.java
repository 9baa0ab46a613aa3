/*
 * Shows one message in a window. setMassage fills the title and text and marks the message read,
 * and close shuts the window that holds the pane.
 */
package kz.peldarix.next.gui.forms;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import kz.peldarix.next.model.domain.MessageHolder;

public class MessageForm {

  //@formatter:off
  @FXML private VBox mainPane;
  @FXML private Text title;
  @FXML private TextArea messageText;
  //@formatter:on

  private Status status;

//========================================================================================================
//                                                                                                       =
//                                                                Данные о сообщении                     =
//                                                                                                       =
//========================================================================================================

  public void setMassage(MessageHolder mess) {
    // Every message shown here gets INFO.
    setStatus(Status.INFO);

    setTitle(mess.getTitle());
    setText(mess.getText());
    // Marked read as soon as it is handed to the form, before the posted text updates have run.
    mess.read();
  }


  /**
   * Установить заголовок
   * @param text заголовок
   */
  private void setTitle(String text) {
    // Updates go through Platform.runLater so setMassage can be called off the FX thread; they run
    // in posting order, title before text.
    Platform.runLater(() -> title.setText(text));
  }

  /**
   * Установить сообщение
   * @param text сообщение
   */
  private void setText(final String text) {
    Platform.runLater(() -> messageText.setText(text));
  }

  /**
   * Установить статус
   * @param status статус сообщения
   */
  private void setStatus(Status status) {
    this.status = status;
  }

//========================================================================================================
//                                                                                                       =
//                                                                     Перечисление Status               =
//                                                                                                       =
//========================================================================================================

  public static enum Status {
    WARN,
    INFO,
    ERROR
  }

  public void close() {
    // The stage is found through the pane's scene, so this works only once the form sits in a
    // window.
    Stage stage = (Stage) mainPane.getScene().getWindow();
    stage.close();
  }
}
