/*
 * Builds a JavaFX window that lists one instrument's properties as title/value rows in a
 * two-column grid, with a button that opens the instrument's web page in the system browser. The
 * constructor creates the button panel first, then the grid that holds it in the top-right cell,
 * then fills the rows below it from the instrument, and finally wraps the grid in a styled scene.
 * The bundle supplies every visible label text, and the instrument is kept so the button handler
 * can build the page address later.
 */
package kz.peldarix.next.gui.forms;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ResourceBundle;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;

import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.utils.FormatUtil;

import org.jdom2.Element;

public class InstrInfoFrame extends Stage implements XmlSerializable {

    /**
     * Added to HGAP for the starting and minimum window width in makeMainPanel: 50 + 370 = 420
     * pixels.
     */
    public static final int WIDTH_CORRECTION = 370;
    /**
     * makeMainPanel uses this as both the window height and its maximum height.
     */
    public static final int HEIGHT = 620;
    public static final int TOP_INSET = 15;
    public static final int RIGHT_INSET = 15;
    public static final int BOTTOM_INSET = 15;
    public static final int LEFT_INSET = 15;

    public static final int MIN_WIDTH = 210;
    public static final int VGAP = 6;
    /**
     * This value is the grid's horizontal gap between the title and value columns, and also the
     * base of both window width calculations.
     */
    private int HGAP = 50;
    /**
     * Both address prefixes are read from the terminal configuration once, when the class loads.
     * The symbol is appended to them, and a null or empty value makes the button do nothing.
     */
    private static final String KASE_SITE = TerminalConfig.getInstance().get("kase-show-instr");
    private static final String KASE_SITE_CUR = TerminalConfig.getInstance().get("kase-show-cur");

    /**
     * Holds the site button and sits at column 1, row 0 of the grid, above all data rows.
     */
    private VBox infoPanel;
    private Button infoOnSiteBut;
    private final ResourceBundle bundle;
    private GridPane mainPanel;
    /**
     * Kept only so the button handler knows which symbol to open.
     */
    private InstrHolder currentInstr;

    /**
     * The steps run in a set order: infoPanel must exist before makeMainPanel adds it to the grid,
     * and mainPanel must exist before fillInstrFields adds rows and before the Scene is built from
     * it.
     */
    public InstrInfoFrame(InstrHolder instr, ResourceBundle bundle, String css) {
        this.bundle = bundle;
        currentInstr = instr;
        setTitle("Информация по инструменту " + instr.getSymbol());

        infoPanel = new VBox();
        infoPanel.setAlignment(Pos.TOP_RIGHT);

        infoOnSiteBut = new Button();
        infoOnSiteBut.setOnAction(event -> showInstrOnSite());
        infoOnSiteBut.setTooltip(new Tooltip(bundle.getString("tooltip.instrument_on_site")));
        infoOnSiteBut.setText("\uf129");
        infoPanel.getChildren().add(infoOnSiteBut);

        makeMainPanel();

        fillInstrFields(instr);

        // The grid is the scene root, and the css string is added as a stylesheet URL.
        Scene root = new Scene(mainPanel);
        root.getStylesheets().add(css);
        setScene(root);

        // These calls come after the sizing in makeMainPanel, so they are the last size values set
        // on the stage: 520 high and 50 + 245 = 295 wide.
        setHeight(520);
        setWidth(HGAP + 245);

        setResizable(true);
    }

    /**
     * Adds one row per property the holder reports as present, with the title in column 0 and the
     * value in column 1. The row index is pre-incremented, so the first row is 1 and row 0 stays
     * free for the button. Rows stay packed with no gaps because the index advances only when a
     * row is added.
     */
    private void fillInstrFields(InstrHolder instr) {
        int row = 0;

        // The price row is always shown, and its value is a unit label chosen by instrument kind:
        // a swap gets the per-year key, any other instrument gets the per-instrument key.
        String priceType = "label.perInstr";
        if (instr.isSwap()) {
            priceType = "label.perYear";
        }
        mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.price")),
                makeFieldLabel(bundle.getString(priceType)));
        if (instr.hasLot()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.lot")), makeFieldLabel(FormatUtil.format(instr.getLot())));
        }
        if (instr.hasNin()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.nin")), makeFieldLabel(instr.getNin()));
        }
        if (instr.hasFullName()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.fullName")), makeFieldLabel(instr.getFullName()));
        }
        if (instr.hasTags()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.tags")), makeFieldLabel(instr.getTags()));
        }
        if (instr.hasNominal()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.nominal")), makeFieldLabel(Long.toString(instr.getNominal())));
        }
        // For minimum and maximum quantity, a value of 0 is treated like an absent one, so the row
        // is left out even when the holder has the field.
        if (instr.hasMinQty() && instr.getMinQty() != 0) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.minQty")),
                    makeFieldLabel(Long.toString(instr.getMinQty())));
        }
        if (instr.hasMaxQty() && instr.getMaxQty() != 0) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.maxQty")),
                    makeFieldLabel(Long.toString(instr.getMaxQty())));
        }
        if (instr.hasCurrSessionId()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.currentSession")),
                    makeFieldLabel(Integer.toString(instr.getCurrSessionId())));
        }
        // Deviation limits follow the same zero-means-absent rule. The last-deal and average-price
        // limits are formatted with the instrument's price precision, while the market-price limit
        // below is printed as a plain integer.
        if (instr.hasDevLimLastDealPrc() && instr.getDevLimitLastDealPrc() != 0) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.lastDealDev")),
                    makeFieldLabel(FormatUtil.format(instr.getDevLimitLastDealPrc(), instr.getPricePrecision())));
        }
        if (instr.hasDevLimMarketPrc() && instr.getDevLimitMarketPrc() != 0) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.marketDev")),
                    makeFieldLabel(Integer.toString(instr.getDevLimitMarketPrc())));
        }
        if (instr.hasDevLimAvgPrc() && instr.getDevLimitAvgPrc() != 0) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.priceDev")),
                    makeFieldLabel(FormatUtil.format(instr.getDevLimitAvgPrc(), instr.getPricePrecision())));
        }
        // Unlike the limits above, the price step is shown whenever it is present, even when it is
        // 0.
        if (instr.hasPriceStep()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.priceStep")),
                    makeFieldLabel(FormatUtil.format(instr.getPriceStep(), instr.getPricePrecision())));
        }
        if (instr.hasNearLegSymbol()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.nearLeg")),
                    makeFieldLabel(instr.getNearLegSymbol()));
        }
        if (instr.hasFarLegSymbol()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.farLeg")),
                    makeFieldLabel(instr.getFarLegSymbol()));
        }
        if (instr.isSwap()) {
        }
        if (instr.hasContractMultiplier()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.contractMultiplier")),
                    makeFieldLabel(Long.toString(instr.getContractMultiplier())));
        }
        // The margin ratio is also skipped when it is 0, and it is formatted with the price
        // precision.
        if (instr.hasMarginRatio() && instr.getMarginRatio() != 0) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.marginRatio")),
                    makeFieldLabel(FormatUtil.format(instr.getMarginRatio(), instr.getPricePrecision())));
        }

        if (instr.hasPaymentType()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.paymentType")),
                    makeFieldLabel(instr.getPaymentType()));
        }
        if (instr.hasYieldType()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.yieldType")),
                    makeFieldLabel(instr.getYieldType()));
        }
        if (instr.hasYield()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.yield")),
                    makeFieldLabel(FormatUtil.format(instr.getYield(), instr.getPricePrecision())));
        }
        // Dates use the single-argument FormatUtil.format overload, while prices use the overload
        // that also takes the price precision.
        if (instr.hasRedemptionDate()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.redemptionDate")),
                    makeFieldLabel(FormatUtil.format(instr.getRedemptionDate())));
        }
        if (instr.hasTillDate()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.tillDate")),
                    makeFieldLabel(FormatUtil.format(instr.getTillDate())));
        }
        if (instr.hasAccruedInterest()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.accruedInterest")),
                    makeFieldLabel(FormatUtil.format(instr.getAccruedInterest(), instr.getPricePrecision())));
        }

        // The redemption price type is shown through its toString text.
        if (instr.hasRedemptionPriceType()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.redempPriceType")),
                    makeFieldLabel(instr.getRedempPriceType().toString()));
        }
        if (instr.hasRedempPrice()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.redempPrice")),
                    makeFieldLabel(FormatUtil.format(instr.getRedempPrice(), instr.getPricePrecision())));
        }
        if (instr.hasAccureIntRate()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.accurIntRate")),
                    makeFieldLabel(FormatUtil.format(instr.getAccurIntRate(), instr.getPricePrecision())));
        }
        if (instr.hasYieldCalcDate()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.yieldCalcDate")),
                    makeFieldLabel(FormatUtil.format(instr.getYieldCalcDate())));
        }
        if (instr.hasIssueDate()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.issueDate")),
                    makeFieldLabel(FormatUtil.format(instr.getIssueDate())));
        }
        if (instr.hasRepurchaseTerm()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.repurchaseTerm")),
                    makeFieldLabel(String.valueOf(instr.getRepurchaseTerm())));
        }
        if (instr.hasHighBorderPrice()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.highBorderPrice")),
                    makeFieldLabel(FormatUtil.format(instr.getHighBorderPrice(), instr.getPricePrecision())));
        }
        if (instr.hasLowBorderPrice()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.lowBorderPrice")),
                    makeFieldLabel(FormatUtil.format(instr.getLowBorderPrice(), instr.getPricePrecision())));
        }
        if (instr.hasTradeRefPrice()) {
            mainPanel.addRow(++row, makeTitleLabel(bundle.getString("label.tradeRefPrice")),
                    makeFieldLabel(FormatUtil.format(instr.getTradeRefPrice(), instr.getPricePrecision())));
        }
    }

    /**
     * Creates the grid and places infoPanel at row 0 of column 1, since addColumn starts filling
     * at row 0. It also sets the stage height and its maximum to 620 and the width and its minimum
     * to 420.
     */
    private void makeMainPanel() {
        mainPanel = new GridPane();
        mainPanel.setVgap(VGAP);
        mainPanel.addColumn(1, infoPanel);
        GridPane.setHalignment(infoPanel, HPos.RIGHT);
        setHeight(HEIGHT);
        setMaxHeight(HEIGHT);

        setWidth(HGAP + WIDTH_CORRECTION);
        setMinWidth(HGAP + WIDTH_CORRECTION);

        // Only one column constraint is added, so it applies to column 0, the titles column: that
        // column is at least 210 wide and takes any extra horizontal space.
        ColumnConstraints cc = new ColumnConstraints();
        cc.setMinWidth(MIN_WIDTH);
        cc.setHgrow(Priority.ALWAYS);

        // This single row constraint applies only to row 0, the button row, and aligns that row on
        // the baseline.
        RowConstraints rc = new RowConstraints();
        rc.setValignment(VPos.BASELINE);
        mainPanel.getRowConstraints().add(rc);
        mainPanel.getColumnConstraints().add(cc);
        mainPanel.setHgap(HGAP);
        mainPanel.setPadding(new Insets(TOP_INSET, RIGHT_INSET, BOTTOM_INSET, LEFT_INSET));
    }

    /**
     * Pins the title to the top of its cell, so it stays level with the first line when the value
     * beside it wraps onto several lines.
     */
    private Label makeTitleLabel(String title) {
        Label lab = new Label(title);
        GridPane.setValignment(lab, VPos.TOP);
        return lab;
    }

    /**
     * Value labels wrap long text, and right-align both their lines and their position inside the
     * cell, so values line up against the right edge of column 1.
     */
    private Label makeFieldLabel(String title) {
        Label lab = new Label(title);
        lab.setWrapText(true);
        lab.setTextAlignment(TextAlignment.RIGHT);
        lab.setAlignment(Pos.TOP_RIGHT);
        GridPane.setHalignment(lab, HPos.RIGHT);
        return lab;
    }

    @Override
    public Element serialize() {
        return null;
    }

    @Override
    public void deserialize(Element element) {
    }

    /**
     * Does nothing unless the desktop supports opening a browser and an instrument is set. The
     * address is the chosen prefix followed by the raw symbol.
     */
    private void showInstrOnSite() {
        if (Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE) && currentInstr != null) {
            String path = null;
            // currency instruments have their own page on the site
            if (currentInstr.getSymbol().contains("USD") || currentInstr.getSymbol().contains("EUR") ||
                    currentInstr.getSymbol().contains("KZT") || currentInstr.getSymbol().contains("RUB")){
                path = KASE_SITE_CUR;
            } else {
                path = KASE_SITE;
            }
            if (path != null && !"".equals(path)) {
                try {
                    // If the symbol holds characters not allowed in a URI, a URISyntaxException is
                    // thrown. That exception, and any IOException from the browser call, is only
                    // printed, and the window stays open.
                    Desktop.getDesktop().browse(new URI(path + currentInstr.getSymbol()));
                } catch (IOException | URISyntaxException e) {
                    e.printStackTrace();
                }
            }
        }
    }


}
