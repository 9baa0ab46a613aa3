/*
 * Builds a numeric spinner as a horizontal box with a NextTextField on the left and a column of
 * two arrow buttons on the right. Width and height bindings keep the button column square to the
 * field's height and give the field the remaining width. The buttons and the field's own key
 * filters all call the field's increment and decrement, so the field owns the value, its
 * formatting and its limits. Most public methods forward to the field, and only the size and
 * padding setters act on the box itself.
 */
package kz.peldarix.next.gui.custom.spinner;

import java.math.BigDecimal;
import java.util.concurrent.atomic.AtomicReference;

import javafx.beans.binding.NumberBinding;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Tooltip;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.LineTo;
import javafx.scene.shape.MoveTo;
import javafx.scene.shape.Path;

/****************************************************
 *
 * Number spinner with custom styling for its elements
 *
 ****************************************************/

public class NextSpinner extends HBox {

	/**
	 * Public ids that can be used as CSS selectors; both arrow paths share the ARROW id.
	 */
	public final static String ARROW = "NextSpinnerArrow";
	public final static String NUMBER_FIELD = "NumberField";
	public final static String NUMBER_SPINNER = "NextSpinner";
	public final static String SPINNER_BUTTON_UP = "SpinnerButtonUp";
	public final static String SPINNER_BUTTON_DOWN = "SpinnerButtonDown";
	private final String BUTTONS_BOX = "ButtonsBox";

	private final NextTextField numberField;
	private final double ARROW_SIZE = 4;
	private final Button incrementButton;
	private final Button decrementButton;

	private final NumberBinding numberFieldWidth;
	private final NumberBinding buttonHeight;
	private final NumberBinding spacing;
	/**
	 * Padding for both buttons, read once in the constructor; it starts at zero on every side.
	 */
	private final AtomicReference<Insets> insets = new AtomicReference<>(new Insets(0, 0, 0, 0));

	/**
	 * Create NextSpinner with default value.
	 */
	public NextSpinner() {
		// Starts at zero, steps by one and shows no decimals, so only digits can be typed.
		this(BigDecimal.ZERO, BigDecimal.valueOf(1L), 0);
	}

	/**
	 * Create spinner with the given value, step size and precision.
	 *
	 * @param value
	 *            The default value.
	 */
	public NextSpinner(BigDecimal value, BigDecimal step, int scale) {
		setId(NUMBER_SPINNER);
		// The box has not been laid out yet, so its width is zero here; setSpinnerWidth later sets
		// all three sizes to a fixed value.
		setPrefWidth(getWidth());
		setMinWidth(getWidth());
		setMaxWidth(getWidth());

		numberField = new NextTextField(value, step, scale);
		numberField.setId(NUMBER_FIELD);
		// The field adds none of these hooks on its own: the digit filter, arrow-key and minus
		// handling, reformatting on focus loss and clear-on-click for zero.
		numberField.addListenerTypeNumbersOnly();
		numberField.addListenerUpDownArrowsPressed();
		numberField.addListenerOnFocusChanged();
		numberField.addMouseClicked();

		Path arrowUp = new Path();
		arrowUp.setId(ARROW);
		// A closed triangle centred on the origin, with its base from -4 to 4 and its apex 4 units
		// up; the down arrow mirrors it. Mouse transparency lets clicks on the arrow reach the
		// button beneath it in the StackPane.
		arrowUp.getElements().addAll(new MoveTo(-ARROW_SIZE, 0.0f), new LineTo(ARROW_SIZE, 0.0f), new LineTo(0.0f, -ARROW_SIZE), new LineTo(-ARROW_SIZE, 0.0f));
		arrowUp.setMouseTransparent(true);

		Path arrowDown = new Path();
		arrowDown.setId(ARROW);
		arrowDown.getElements().addAll(new MoveTo(-ARROW_SIZE, 0.0f), new LineTo(ARROW_SIZE, 0.0f), new LineTo(0.0f, ARROW_SIZE), new LineTo(-ARROW_SIZE, 0.0f));
		arrowDown.setMouseTransparent(true);

		// The field gets the box width minus the box height, which leaves a square slot for the
		// buttons; for example, a 120 by 30 box gives a field 90 wide.
		numberFieldWidth = widthProperty().subtract(heightProperty());

		numberField.prefWidthProperty().bind(numberFieldWidth);
		numberField.minWidthProperty().bind(numberFieldWidth);
		numberField.maxWidthProperty().bind(numberFieldWidth);

		// For a field 25 high, buttonHeight = (25 - 3) / 2 = 11 and spacing = 25 - 2 - 22 = 1.
		// Spacing works out to 1 for any height, so the up button is one unit taller, and the two
		// buttons together are two less than the field height.
		buttonHeight = numberField.heightProperty().subtract(3).divide(2);
		spacing = numberField.heightProperty().subtract(2).subtract(buttonHeight.multiply(2));

		VBox buttons = new VBox();
		buttons.setId(BUTTONS_BOX);

		incrementButton = new Button();
		incrementButton.paddingProperty().setValue(insets.get());
		incrementButton.setId(SPINNER_BUTTON_UP);

		// Button width follows the field height, which matches the square slot left by
		// numberFieldWidth.
		incrementButton.prefWidthProperty().bind(numberField.heightProperty());
		incrementButton.minWidthProperty().bind(numberField.heightProperty());

		incrementButton.maxHeightProperty().bind(buttonHeight.add(spacing));
		incrementButton.prefHeightProperty().bind(buttonHeight.add(spacing));
		incrementButton.minHeightProperty().bind(buttonHeight.add(spacing));
		// The buttons are not focus traversable, so Tab moves past them and focus stays on the
		// field.
		incrementButton.setFocusTraversable(false);
		incrementButton.setOnAction(event -> {
			increment();
			event.consume();
		});
		StackPane incPane = new StackPane();
		incPane.getChildren().addAll(incrementButton, arrowUp);
		incPane.setAlignment(Pos.CENTER);

		decrementButton = new Button();
		decrementButton.paddingProperty().setValue(insets.get());
		decrementButton.setId(SPINNER_BUTTON_DOWN);

		decrementButton.prefWidthProperty().bind(numberField.heightProperty());
		decrementButton.minWidthProperty().bind(numberField.heightProperty());

		decrementButton.maxHeightProperty().bind(buttonHeight);
		decrementButton.prefHeightProperty().bind(buttonHeight);
		decrementButton.minHeightProperty().bind(buttonHeight);
		decrementButton.setFocusTraversable(false);
		decrementButton.setOnAction(event -> {
			decrement();
			event.consume();
		});
		StackPane decPane = new StackPane();
		decPane.getChildren().addAll(decrementButton, arrowDown);
		decPane.setAlignment(Pos.CENTER);

		buttons.getChildren().addAll(incPane, decPane);
		getChildren().addAll(numberField, buttons);
	}

	/**
	 * Set the step sizes for numbers.
	 *
	 * @param step
	 *            The step size.
	 */
	public void setStep(BigDecimal step) {
		numberField.setStep(step);
	}

	public void setAdorn(String adorn) {
		numberField.setAdorn(adorn);
	}

	private void increment() {
		numberField.increment();
	}

	private void decrement() {
		numberField.decrement();
	}

	public void setText(String text) {
		numberField.setText(text);
	}

	public void setBackgroundColor(String color) {
		// Replaces the field's whole inline style, not only its background.
		numberField.setStyle("-fx-background-color: " + color + ";");
	}

	public final void setNumber(BigDecimal value) {
		numberField.setNumber(value);
	}

	public void setPrecision(int precision) {
		numberField.setPrecision(precision);
	}

	public BigDecimal getNumber() {
		return numberField.getNumber();
	}

	/**
	 * The listener sees every text change, including the reformatting done by increment,
	 * decrement, setNumber and focus loss.
	 */
	public void addListener(ChangeListener<String> listener) {
		numberField.textProperty().addListener(listener);
	}

	/**
	 * Prints the layout bounds of the field and both buttons, and the text form of the two height
	 * bindings, to standard output.
	 */
	public void dumpSizes() {
		System.out.println("numberField (layout)=" + numberField.getLayoutBounds());
		System.out.println("buttonInc (layout)=" + incrementButton.getLayoutBounds());
		System.out.println("buttonDec (layout)=" + decrementButton.getLayoutBounds());
		System.out.println("binding=" + buttonHeight.toString());
		System.out.println("spacing=" + spacing.toString());
	}

	public void setKeyListener(EventHandler<? super KeyEvent> eh) {
		// setOnKeyReleased holds only one handler, so each call replaces the previous one.
		numberField.setOnKeyReleased(eh);
	}

	public void setCorrectionByPressKeys(boolean flag) {
	}

	public NextTextField getNumberField() {
		return numberField;
	}

	public void setMaxValue(BigDecimal value) {
		numberField.setMaxValue(value);
	}

	public void setMinValue(BigDecimal value) {
		numberField.setMinValue(value);
	}

	/**
	 * Setting the preferred, minimum and maximum widths to one value fixes the width; the field
	 * and buttons follow through the bindings made in the constructor.
	 */
	public final void setSpinnerWidth(double width) {
		setPrefWidth(width);
		setMinWidth(width);
		setMaxWidth(width);
	}

	public final void setSpinnerPadding(Insets insets) {
		this.insets.set(insets);
	}

	public boolean inFocus() {
		return numberField.inFocus();
	}

	public void setFocus(boolean isFocused) {
		numberField.focusMe(isFocused);
	}

	public void addKeysUpDownListener(NextTextField.OnKeysUpDown listener) {
		numberField.addKeysUpDownListener(listener);
	}

	public void setAlwaysPositive(boolean isAlwaysPositive) {
		numberField.setAlwaysPositive(isAlwaysPositive);
	}

	public void setTooltip(Tooltip tooltip) {
		numberField.setTooltip(tooltip);
	}
}
