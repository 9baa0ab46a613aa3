/*
 * Order form controller for direct repo orders. On top of OrderFormController it declares labels,
 * spinners, paired buttons and an account combo for counterparty, account, risk, price, quantity
 * and term, plus a few fixed size constants; none of these fields is assigned within this class.
 */
package kz.peldarix.next.gui.forms.orders;

import java.util.ResourceBundle;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;

import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.gui.custom.autocomplete.AutoFillTextBox;
import kz.peldarix.next.gui.custom.spinner.NextSpinner;

public class DirectRepoFormController extends OrderFormController {

    private static final int PREF_WIDTH = 220;
    private static final int PREF_LABEL_WIDTH = 150;
    private static final int PREF_HEIGHT = 24;
    private static final double PREF_SPACING = 5;
    public static final int BUTTON_PREF_WIDTH = 33;

    private Label counterpartyLabel;
    private Label accountLabel;
    private Label riskLabel;
    private Label priceLabel;
    private Label qtyLabel;
    private Label termLabel;

    private AutoFillTextBox counterpartyBox;
    private ComboBox accountBox;
    private NextSpinner riskSpinner;
    private NextSpinner priceSpinner;
    private NextSpinner qtySpinner;
    private NextSpinner termSpinner;
    private Button priceBut1;
    private Button priceBut2;
    private Button qtyBut1;
    private Button qtyBut2;
    private Button termBut1;
    private Button termBut2;
    private Button riskBut1;
    private Button riskBut2;

    /**
     * Read once, when the class loads, from the TerminalConfig singleton, so every instance shares
     * the bundle configured at that moment.
     */
    public static ResourceBundle RES_BUNDLE = TerminalConfig.getInstance().getBundle();

}
