/*
 * Extends TextField into a decimal input that shows its value with a fixed number of fraction
 * digits, the locale's separators and an optional suffix. setPrecision builds the formatter and
 * reads the separator characters that the typing filter and the parser rely on, so it must run
 * first; the constructor calls it. parseBigDecimal turns the text back into a number by stripping
 * the suffix and grouping, normalising the decimal point to '.' and capping the result at
 * maxValue. increment, decrement and minus read the value that way and write it back formatted.
 * Typing and key handling start only after the add methods are called.
 */
package kz.peldarix.next.gui.custom.spinner;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;

/****************************************************
 *
 * This is custom TextField. It has decimal precision
 * and many other options
 *
 ****************************************************/

public class NextTextField extends TextField {
	public static final String MINUS = "-";
	private Integer precision;
	private NumberFormat formatNumber;
	private String pattern;
	private BigDecimal step;
	private String adorn = "";
	private static final char DECIMAL_DOT = '.';
	/**
	 * Both separators are overwritten from the default format locale each time setPrecision runs.
	 */
	private char GROUPING_SEPARATOR = 160;
	private char DECIMAL_DELIMITER = '.';
	private BigDecimal maxValue = BigDecimal.valueOf(Integer.MAX_VALUE);
	private BigDecimal minValue = BigDecimal.valueOf(-Integer.MAX_VALUE);
	/**
	 * Limit on the text length accepted while typing; at Integer.MAX_VALUE it never blocks input.
	 */
	private final Integer decimalLength = Integer.MAX_VALUE;
	private boolean isFocused = false;
	/**
	 * A copy-on-write list, so the loops in increment and decrement are not disturbed by listeners
	 * added meanwhile.
	 */
	private List<OnKeysUpDown> updownListeners = new CopyOnWriteArrayList<>();

	private String[] nums = {"0", "1", "2", "3", "4", "5", "6", "7", "8", "9"};

	/**
	 * Defaults to true: the minus key is ignored and decrement stops at zero.
	 */
	private BooleanProperty isAlwaysPositive = new SimpleBooleanProperty(true);

	/**
	 * Create a new number field with the given default value, step and
	 * precision.
	 *
	 * @param defaultValue
	 *            The default value.
	 */
	public NextTextField(BigDecimal defaultValue, BigDecimal step, Integer precision) {
		this.step = step;
		setPrecision(precision);
		// The default value is formatted without the suffix, which is still empty at this point.
		setText(formatNumber.format(defaultValue));
	}

	/**
	 * Set the field precision.
	 *
	 * @param precision
	 *            The precision.
	 */
	public void setPrecision(Integer precision) {
		// Precision must not be null, because it is unboxed below and later used as the BigDecimal
		// scale.
		this.precision = precision;
		// Reads the locale's separators first, which the pattern below uses.
		formatNumber = createDecimalFormatter(precision);
		// With precision below 1, only digits can be typed. Otherwise the decimal separator and
		// '.' are allowed too, unless '.' is the locale's grouping separator.
		if (precision < 1)
			pattern = "[0-9]";
		else
			pattern = "[0-9" + DECIMAL_DELIMITER + (GROUPING_SEPARATOR == DECIMAL_DOT ? "" : DECIMAL_DOT) + "]";
	}

	/**
	 * Set the field step size.
	 *
	 * @param step
	 *            The step size.
	 */
	public void setStep(final BigDecimal step) {
		this.step = step;
	}

	/**
	 * Set text for units
	 */
	public void setAdorn(String adorn) {
		// Concatenation turns a null argument into the text "null". The suffix is appended on
		// every reformat and stripped before parsing.
		this.adorn = "" + adorn;
	}

	/**
	 * Add listener that checks for numerical key typing.
	 */
	public void addListenerTypeNumbersOnly() {
		// A KEY_TYPED filter runs before the TextField inserts the character, so consuming the
		// event rejects that character.
		addEventFilter(KeyEvent.KEY_TYPED, createNumbersOnlyTypeHandler());
	}

	/**
	 * Add listener that handles up-down arrows and the minus key.
	 */
	public void addListenerUpDownArrowsPressed() {
		addEventFilter(KeyEvent.KEY_PRESSED, createNumbersOnlyKeyPressHandler());
	}

	/**
	 * Add listener that make correction after lost focus.
	 */
	public void addListenerOnFocusChanged() {
		focusedProperty().addListener(onFocusChanged());
	}

	private EventHandler<KeyEvent> createNumbersOnlyTypeHandler() {
		return createPatternNumbersHandler();
	}

	private EventHandler<KeyEvent> createNumbersOnlyKeyPressHandler() {
		return createKeyPressIncrement();
	}

	public void addMouseClicked() {
		addEventHandler(MouseEvent.MOUSE_PRESSED, createMouseEvent());
	}

	private EventHandler<KeyEvent> createPatternNumbersHandler() {
		return event -> {
			if (event.getSource() instanceof NextTextField) {
				final String chr = event.getCharacter();
				// Grouping characters are blanked, not removed, so a grouping '.' is not taken for
				// the decimal point and positions still match the caret.
				final String txt = replaceDelimeter(getText().replace(GROUPING_SEPARATOR, ' '));
				// precLen counts the digits after '.'. For example, with precision 2, text "12.34"
				// and the caret at 5, dot is 2, the caret is past it and precLen is 2, so the key
				// is rejected; with the caret at 1, an integer digit still goes in.
				String[] part = txt.split("\\.");
				Integer precLen = part.length > 1 ? part[1].length() : 0;
				boolean outOfScale = false;
				Integer dot = txt.indexOf(DECIMAL_DOT);
				if (dot > 0) {
					if (getCaretPosition() > dot)
						if (precLen >= precision)
							outOfScale = true;
				}
				// A character gets in only if it matches the pattern, and a second decimal
				// separator is dropped once '.' is present. '-' never matches, so minus is handled
				// on key press.
				if (txt.length() <= decimalLength && !outOfScale && chr.matches(pattern)) {
					if (chr.equals(String.valueOf(DECIMAL_DELIMITER)) || chr.equals(String.valueOf(DECIMAL_DOT)))
						if (txt.contains(String.valueOf(DECIMAL_DOT))) {
							event.consume();
						}
					if (chr.equals(String.valueOf(DECIMAL_DOT))) {
					}
				} else
					event.consume();
			}
		};
	}

	private ChangeListener<Boolean> onFocusChanged() {
		return (observable, oldPropertyValue, newPropertyValue) -> {
			// On focus loss the text is reparsed and rewritten at full precision with the suffix;
			// for example, "3" at precision 2 becomes 3.00 with the locale's separator.
			setInFocus(newPropertyValue);
			if (!newPropertyValue)
				render();
		};
	}

	private EventHandler<KeyEvent> createKeyPressIncrement() {
		return event -> {
			if (event.getCode() == KeyCode.UP) {
				increment();
				event.consume();
			} else if (event.getCode() == KeyCode.DOWN) {
				decrement();
				event.consume();
			} else if (!isAlwaysPositive.get() && (event.getCode() == KeyCode.MINUS || event.getCode() == KeyCode.SUBTRACT)) {
				minus();
				event.consume();
			}
		};
	}

	private EventHandler<MouseEvent> createMouseEvent() {
		return event -> ShadowSmallValues();
	}

	private void ShadowSmallValues() {
		// compareTo ignores scale, so "0.00" also counts as zero, and clearing it lets the user
		// type a fresh value.
		if (parseBigDecimal(this).compareTo(BigDecimal.ZERO) == 0) {
			this.setText("");
		}
	}

	private void render() {
		BigDecimal value = parseBigDecimal(this);
		String s = FormatDecimal(value, precision);
		setText(s + adorn);
	}

	public void increment() {
		// The caret is placed at the end of the number, before the suffix.
		BigDecimal value = parseBigDecimal(this);
		value = value.add(step);
		String s = FormatDecimal(value, precision);
		setText(s + adorn);
		positionCaret(s.length());

		for (OnKeysUpDown ud : updownListeners)
			ud.keyUp();
	}

	public void decrement() {
		// For example, with value 0.5, step 1, positive mode and the default minValue: 0.5 - 1 =
		// -0.5, the floor is max(minValue, 0) = 0, so the result is 0.
		BigDecimal value = parseBigDecimal(this);
		// Stops at minValue, and at zero in positive-only mode.
		value = value.subtract(step).max(isAlwaysPositive.get() ? minValue.max(BigDecimal.ZERO) : minValue);
		String s = FormatDecimal(value, precision);
		setText(s + adorn);
		positionCaret(s.length());
		for (OnKeysUpDown ud : updownListeners)
			ud.keyUp();
	}

	private void minus() {
		// Checked before parsing because empty text parses as zero; an empty field gets a bare "-"
		// for the digits to follow.
		boolean isEmpty = getText().equals("");
		BigDecimal value = parseBigDecimal(this);
		String s = FormatDecimal(value, precision);
		// Text that already holds a minus is left as it is, and only the caret moves. For example,
		// "5" at precision 0 with suffix " kg" becomes "-5 kg" with the caret at 2.
		if (!s.contains(MINUS)) {
			if (isEmpty)
				setText(MINUS);
			else
				setText(MINUS + s + adorn);
		}
		if (isEmpty)
			positionCaret(MINUS.length());
		else
			positionCaret(s.length() + MINUS.length());
	}

	public BigDecimal getNumber() {
		return parseBigDecimal(this);
	}

	public void setNumber(BigDecimal value) {
		setText(FormatDecimal(value, precision) + adorn);
	}

	public void setMaxValue(BigDecimal maxValue) {
		this.maxValue = maxValue;
	}

	public void setMinValue(BigDecimal minValue) {
		this.minValue = minValue;
	}

	public String FormatDecimal(BigDecimal value, Integer scale) {

		// Rounds half up to the scale first; the formatter's equal minimum and maximum fraction
		// digits then print exactly that many decimals, so 1.005 at scale 2 gives 1.01.
		return this.formatNumber.format(value.setScale(scale, BigDecimal.ROUND_HALF_UP));
	}

	private BigDecimal parseBigDecimal(TextField textField) {
		String txt = textField.getText();
		// Grouping is removed before the decimal separator is normalised, so with ',' as the
		// decimal separator, "1.234,50" becomes "1234,50" and then "1234.50".
		txt = txt.replace(String.valueOf(GROUPING_SEPARATOR), "");
		txt = replaceDelimeter(txt);
		// A lone "-" and empty text both count as zero; any other non-numeric text makes the
		// BigDecimal constructor throw NumberFormatException.
		if (isAlwaysPositive.get() && txt.equals(MINUS))
			return BigDecimal.ZERO;
		if (txt.isEmpty() || txt.equals(MINUS))
			txt = "0";
		BigDecimal v = new BigDecimal(txt);
		// Values above maxValue are replaced by it; no lower bound is applied here.
		return v.compareTo(maxValue) > 0 ? maxValue : v;
	}

	private String replaceDelimeter(String txt) {
		// The suffix is removed before the decimal separator is swapped to '.'.
		return txt.replace(adorn, "").replace(String.valueOf(DECIMAL_DELIMITER), String.valueOf(DECIMAL_DOT));
	}

	private DecimalFormat createDecimalFormatter(final Integer precision) {

		// Each call overwrites DECIMAL_DELIMITER and GROUPING_SEPARATOR, which the typing pattern
		// and parsing then use.
		DecimalFormatSymbols s = new DecimalFormatSymbols(Locale.getDefault(Locale.Category.FORMAT));// getting
																										// system
																										// symbols

		DECIMAL_DELIMITER = s.getDecimalSeparator();
		GROUPING_SEPARATOR = s.getGroupingSeparator();

		// The new format's symbols are replaced with the locale separators read above.
		DecimalFormat df = new DecimalFormat();// setting my own symbols
		DecimalFormatSymbols dfs = df.getDecimalFormatSymbols();

		dfs.setDecimalSeparator(DECIMAL_DELIMITER);
		dfs.setGroupingSeparator(GROUPING_SEPARATOR);
		df.setDecimalFormatSymbols(dfs);

		df.setMaximumFractionDigits(precision);
		df.setMinimumFractionDigits(precision);
		return df;
	}

	public void setInFocus(boolean focused) {
		isFocused = focused;
	}

	public boolean inFocus() {
		return isFocused;
	}

	public void focusMe(boolean isFocused) {
		// Sets the focused property directly rather than requesting focus.
		this.setFocused(isFocused);
	}

	/**
	 * Callbacks fired after each button or arrow-key step; increment and decrement both call
	 * keyUp.
	 */
	public interface OnKeysUpDown {
		void keyUp();

		void keyDown();
	}

	public void addKeysUpDownListener(OnKeysUpDown listener) {
		updownListeners.add(listener);
	}

	public void setAlwaysPositive(boolean isOnlyPositive) {
		isAlwaysPositive.set(isOnlyPositive);
	}
}
