/*
 * Shows an undecorated, application-modal window of fixed size with an animated loading image, an
 * "updating" caption and a bottom label, both taken from the terminal's resource bundle. closeMe
 * hides the window opened by the most recent showMe.
 */
package kz.peldarix.next.gui.forms;

import java.util.ResourceBundle;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.gui.styles.Style;
import kz.peldarix.next.gui.styles.icons.Icons;

public class LoadingForm {

	public static final int WIDTH = 330;
	public static final int HEIGHT = 170;
	public static final int GIF_WIDTH = 40;
	public static final int GIF_HEIGHT = 40;

	private Stage stage;

	/**
	 * Images and bundle are loaded once, when the class is first used.
	 */
	public static final Image LOGO = Icons.getImg("logo.png");
	public static final ResourceBundle BUNDLE = TerminalConfig.getInstance().getBundle();

	public static final Image LOADING_IMG = Icons.getImg("loading.gif");

	public void showMe() {
		// Each call builds a new stage and replaces the stored one, so a window from an earlier
		// call is no longer reached by closeMe.
		stage = new Stage();
		BorderPane parent = new BorderPane();
		VBox vBox = new VBox(10);
		ImageView imgView = new ImageView(LOADING_IMG);
		imgView.setFitWidth(GIF_WIDTH);
		imgView.setFitHeight(GIF_HEIGHT);

		Label loadLab = new Label(BUNDLE.getString("label.updating"));
		loadLab.setId("loading");
		Label kaseLab = new Label(BUNDLE.getString("label.kase"));
		kaseLab.setId("label-kase");

		BorderPane.setAlignment(kaseLab, Pos.BOTTOM_CENTER);
		BorderPane.setMargin(kaseLab, new Insets(10,15,15,10));
		BorderPane.setAlignment(vBox, Pos.TOP_CENTER);
		vBox.setAlignment(Pos.BOTTOM_CENTER);
		vBox.getChildren().addAll(new Node[]{imgView, loadLab});
		parent.setCenter(vBox);
		parent.setBottom(kaseLab);

		Scene mainScene = new Scene(parent);
		mainScene.getStylesheets().add(Style.getInstance().getStyleSheetsPath());

		stage.sizeToScene();
		stage.setScene(mainScene);
		stage.getIcons().add(LOGO);

		// Modality and style can only be set before the stage is first shown.
		stage.initModality(Modality.APPLICATION_MODAL);
		stage.initStyle(StageStyle.UNDECORATED);
		// These fixed sizes override the size chosen by sizeToScene above.
		stage.setWidth(WIDTH);
		stage.setHeight(HEIGHT);
		mainScene.setFill(new Color(1,1,1,1));
		stage.show();
	}

	public void closeMe() {
		// Calling closeMe before any showMe does nothing.
		if (stage != null) {
			stage.hide();
		}
	}
}
