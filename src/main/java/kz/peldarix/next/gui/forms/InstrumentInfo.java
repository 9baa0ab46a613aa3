/*
 * Fills a scrollable JavaFX panel with the trading parameters of one instrument held in an
 * InstrHolder, and opens the instrument's page in the system browser on request. setInstrument
 * stores the holder and queues updateInstrParams on the FX application thread, which writes each
 * value label as formatted text or "-" when the holder lacks that field. setBundle must be called
 * before the first update, because the update reads the tooltip and the price captions from that
 * bundle. Swap instruments get six extra leg rows appended to instrInfoPanel, and these rows are
 * taken out again for any other instrument.
 */
package kz.peldarix.next.gui.forms;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.VBox;

import kz.peldarix.fix.Product;
import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.gui.xml.XmlSerializable;
import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.model.domain.InstrHolder;
import kz.peldarix.next.utils.FormatUtil;

import org.jdom2.Element;

public class InstrumentInfo implements XmlSerializable, EventBus.Listener, Initializable {

	/**
	 * Number of characters that must pass since the last break before divideText turns a space or
	 * hyphen into a line break.
	 */
	public static final int TEXTLINE_PREF_LENGTH = 12;

	@FXML private ScrollPane scrollPane;

	@FXML private Label paymentType;
	@FXML private Label paymentTypeLbl;

	@FXML private Label yieldType;
	@FXML private Label yieldTypeLbl;

	@FXML private Label yieldLbl;
	@FXML private Label yield;

	@FXML private Label redemptionDate;
	@FXML private Label redemptionDateLbl;

	@FXML private Label tillDateLbl;
	@FXML private Label tillDate;

	@FXML private Label accruedInterest;
	@FXML private Label accruedInterestLbl;

	@FXML private Label redempPriceType;
	@FXML private Label redempPriceTypeLbl;

	@FXML private Label redempPrice;
	@FXML private Label redempPriceLbl;

	@FXML private Label accurIntRate;
	@FXML private Label accurIntRateLbl;

	@FXML private Label yieldCalcDate;
	@FXML private Label yieldCalcDateLbl;

	@FXML private Label yissueDateLbl;
	@FXML private Label issueDate;

	@FXML private Label repurchaseTerm;
	@FXML private Label repurchaseTermLbl;

	@FXML private Label highBorderPrice;
	@FXML private Label highBorderPriceLbl;

	@FXML private Label lowBorderPrice;
	@FXML private Label lowBorderPriceLbl;

	@FXML private Label tradeRefPrice;
	@FXML private Label tradeRefPriceLbl;

	@FXML private Label underlyingSymbol;
	@FXML private Label underlyingSymbolLbl;

	@FXML private Label underlyingPrice;
	@FXML private Label underlyingPriceLbl;

	@FXML private Label underlyingQty;
	@FXML private Label underlyingQtyLbl;

	@FXML private Label underlyingCouponRate;
	@FXML private Label underlyingCouponRateLbl;

	@FXML private VBox instrInfoPanel;
	@FXML private Button infoOnSite;
	@FXML private Label ninLabel;
	@FXML private Label fullNameLbl;
	@FXML private Label tagsLbl;
	@FXML private Label price;
	@FXML private Label instrLotLbl;
	@FXML private Label minQtyLbl;
	@FXML private Label maxQtyLbl;
	@FXML private Label devLimLastDealPrcLbl;
	@FXML private Label devMarketLbl;
	@FXML private Label priceDevLimitAvgLbl;
	@FXML private Label priceStepLbl;
	@FXML private Label swapLbl;
	@FXML private Label nearLegLbl;
	@FXML private Label farLegLbl;
	@FXML private Label swap;
	@FXML private Label nLeg;
	@FXML private Label fLeg;

	@FXML private Label contractMultiplier;
	@FXML private Label contractMultiplierLbl;

	@FXML private Label marginRatio;
	@FXML private Label marginRatioLbl;

	@FXML private VBox infoPanel;

	private ResourceBundle bundle;

	/**
	 * Placeholder shown for every field the instrument does not have.
	 */
	private static final String emptySymbol = "-";

	/**
	 * Last instrument passed to setInstrument; read both by the queued update and by the site
	 * button.
	 */
	protected InstrHolder currentInstr;

	public void setInstrument(InstrHolder instr) {
		this.currentInstr = instr;
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				// The field is read when the task runs, not when it was queued, so two quick
				// setInstrument calls both render the later instrument.
				updateInstrParams(InstrumentInfo.this.currentInstr);
			}
		});
	}

	public VBox getMainPanel() {
		return infoPanel;
	}

	private VBox getInfoPanel() {
		return infoPanel;
	}

	public void setVisible(boolean visible) {
		infoPanel.setVisible(visible);
	}

	private void updateInstrParams(InstrHolder instr) {
		// Tooltip is rebuilt on every update and needs a non-null bundle.
		infoOnSite.setTooltip(new Tooltip(bundle.getString("tooltip.instrument_on_site")));
		infoOnSite.setText("\uf129");

		instrLotLbl.setText(instr.hasLot() ? FormatUtil.format(Long.valueOf(instr.getLot())) : emptySymbol);
		ninLabel.setText(instr.hasNin() ? divideText(instr.getNin(), TEXTLINE_PREF_LENGTH) : emptySymbol);
		// Unlike the lot above, a zero maximum or minimum quantity counts as absent and shows "-".
		maxQtyLbl.setText(instr.hasMaxQty() && instr.getMaxQty() != 0 ? FormatUtil.format(Long.valueOf(instr.getMaxQty())) : emptySymbol);
		minQtyLbl.setText(instr.hasMinQty() && instr.getMinQty() != 0 ? FormatUtil.format(Long.valueOf(instr.getMinQty())) : emptySymbol);
		priceDevLimitAvgLbl.setText(instr.hasDevLimAvgPrc() && instr.getDevLimitAvgPrc() != 0 ? FormatUtil.format(Double.valueOf(instr.getDevLimitAvgPrc())) + "%" : emptySymbol);
		devLimLastDealPrcLbl.setText(instr.hasDevLimLastDealPrc() && instr.getDevLimitLastDealPrc() != 0 ? FormatUtil.format(Double.valueOf(instr.getDevLimitLastDealPrc())) + "%" : emptySymbol);
		devMarketLbl.setText(instr.hasDevLimMarketPrc() && instr.getDevLimitMarketPrc() != 0 ? FormatUtil.format(Integer.valueOf(instr.getDevLimitMarketPrc())) + "%" : emptySymbol);
		// The default of 2 applies only to the price step; the other prices below call
		// getPricePrecision directly.
		int precision = 2;
		if (instr.hasPricePrecision()) {
			precision = instr.getPricePrecision();
		}
		priceStepLbl.setText(instr.hasPriceStep() && instr.getPriceStep().doubleValue() != 0 ? FormatUtil.format(instr.getPriceStep(), precision) : emptySymbol);

		if (instr.isSwap()) {
			// Adding the same node twice to a JavaFX parent throws, so the rows are added only
			// while swap is not yet a child; they go to the end of the panel.
			if (!instrInfoPanel.getChildren().contains(swap))
				instrInfoPanel.getChildren().addAll(new Node[]{swapLbl, swap, nLeg, nearLegLbl, fLeg, farLegLbl});
			nearLegLbl.setText(instr.getNearLegSymbol());
			farLegLbl.setText(instr.getFarLegSymbol());
			// For swaps the price caption reads per year, otherwise per instrument.
			price.setText(divideText(bundle.getString("label.perYear"), TEXTLINE_PREF_LENGTH));
		} else {
			// removeAll ignores nodes that are not present, so repeated non-swap updates are
			// harmless.
			instrInfoPanel.getChildren().removeAll(new Node[]{swapLbl, swap, nLeg, nearLegLbl, fLeg, farLegLbl});
			price.setText(divideText(bundle.getString("label.perInstr"), TEXTLINE_PREF_LENGTH));
		}

		// An empty string counts as absent, the same as a missing field.
		tagsLbl.setText(instr.hasTags() && !"".equals(instr.getTags()) ? instr.getTags() : emptySymbol);
		fullNameLbl.setText(instr.hasFullName() && !"".equals(instr.getFullName()) ? divideText(instr.getFullName(), TEXTLINE_PREF_LENGTH) : emptySymbol);

		contractMultiplierLbl.setText(instr.hasContractMultiplier() ? FormatUtil.format(instr.getContractMultiplier()) : emptySymbol);
		marginRatioLbl.setText(instr.hasMarginRatio() ? FormatUtil.format(instr.getMarginRatio()) : emptySymbol);


		paymentTypeLbl.setText(instr.hasPaymentType() ? divideText(instr.getPaymentType(), TEXTLINE_PREF_LENGTH) : emptySymbol);

		yieldTypeLbl.setText(instr.hasYieldType() ? divideText(instr.getYieldType(), TEXTLINE_PREF_LENGTH) : emptySymbol);
		yieldLbl.setText(instr.hasYield() ? FormatUtil.format(instr.getYield(), instr.getPricePrecision()) : emptySymbol);

		redemptionDateLbl.setText(instr.hasRedemptionDate() ? FormatUtil.format(instr.getRedemptionDate()) : emptySymbol);

		tillDateLbl.setText(instr.hasTillDate() ? FormatUtil.format(instr.getTillDate()) : emptySymbol);

		accruedInterestLbl.setText(instr.hasAccruedInterest() ? FormatUtil.format(Double.valueOf(instr.getAccruedInterest()), instr.getPricePrecision()) : emptySymbol);

		redempPriceTypeLbl.setText(instr.hasRedemptionPriceType() ? instr.getRedempPriceType().toString() : emptySymbol);

		redempPriceLbl.setText(instr.hasRedempPrice() ? FormatUtil.format(Double.valueOf(instr.getRedempPrice()), instr.getPricePrecision()) : emptySymbol);

		accurIntRateLbl.setText(instr.hasAccureIntRate() ? FormatUtil.format(instr.getAccurIntRate(), instr.getPricePrecision()) : emptySymbol);

		yieldCalcDateLbl.setText(instr.hasYieldCalcDate() ? FormatUtil.format(instr.getYieldCalcDate()) : emptySymbol);

		yissueDateLbl.setText(instr.hasIssueDate() ? FormatUtil.format(instr.getIssueDate()) : emptySymbol);

		// Repurchase term is shown only when the market type is Product.OTHER, even if the holder
		// has a value.
		repurchaseTermLbl.setText(instr.getMarketType().equals(Product.OTHER) && instr.hasRepurchaseTerm() ? String.valueOf(instr.getRepurchaseTerm()) : emptySymbol);

		highBorderPriceLbl.setText(instr.hasHighBorderPrice() ? FormatUtil.format(instr.getHighBorderPrice(), instr.getPricePrecision()) : emptySymbol);

		lowBorderPriceLbl.setText(instr.hasLowBorderPrice() ? FormatUtil.format(instr.getLowBorderPrice(), instr.getPricePrecision()) : emptySymbol);

		tradeRefPriceLbl.setText(instr.hasTradeRefPrice() ? FormatUtil.format(instr.getTradeRefPrice(), instr.getPricePrecision()) : emptySymbol);

		// "-" with no underlyings, so the fields do not keep those of the instrument before.
		underlyingSymbolLbl.setText(emptySymbol);
		underlyingPriceLbl.setText(emptySymbol);
		underlyingCouponRateLbl.setText(emptySymbol);
		// Each underlying overwrites the same three labels, so with several underlyings the last
		// one's values remain; underlyingQty is not set here.
		for (InstrHolder.UnderLyingInstr underInstr : instr.getUnderlyingInstrs()) {
			underlyingSymbolLbl.setText(divideText(underInstr.getSymbol(), TEXTLINE_PREF_LENGTH));
			underlyingPriceLbl.setText(FormatUtil.format(Double.valueOf(underInstr.getMarketPrice()), instr.getPricePrecision()));
			underlyingCouponRateLbl.setText(FormatUtil.format(Double.valueOf(underInstr.getCouponRate()), instr.getPricePrecision()));
		}
	}


	/**
	 * Copies text and replaces a space or hyphen with a line break once at least minLength
	 * characters have passed since the previous break, counted from index 0 at first; a hyphen is
	 * kept before the break, a space is dropped. Example with minLength 12 on "Government bond of
	 * Kazakhstan": the space at 10 has delta 10 and stays, the space at 15 has delta 15 and
	 * becomes a break (prev = 15), the space at 18 has delta 3 and stays, giving "Government
	 * bond\nof Kazakhstan".
	 */
	public String divideText(String text, int minLength) {
		char[] chars = text.toCharArray();
		int prev = 0;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < chars.length; i++) {
			if (chars[i] != ' ' && chars[i] != '-') {
				sb.append(chars[i]);
				continue;
			}
			int delta = (i - prev);
			if (delta >= minLength) {
				prev = i;
				if (chars[i] == '-'){
					sb.append('-');
				}
				sb.append("\n");
			} else {
				sb.append(chars[i]);
			}
		}
		return sb.toString();
	}

	/**
	 * URL prefixes are read once, when the class loads; a null or empty value makes the button do
	 * nothing.
	 */
	private  static final String KASE_SITE = TerminalConfig.getInstance().get("kase-show-instr");
	private  static final String KASE_SITE_CUR = TerminalConfig.getInstance().get("kase-show-cur");

	//TODO убрать хардкод
	@FXML
	private void showInstrOnSite(){
		if (Desktop.isDesktopSupported() && currentInstr != null) {
			String path;
			// A symbol that contains any of these four currency codes uses the currency page
			// prefix; for example "USDKZT" goes to KASE_SITE_CUR.
			if (currentInstr.getSymbol().contains("USD") || currentInstr.getSymbol().contains("EUR")
					|| currentInstr.getSymbol().contains("KZT") || currentInstr.getSymbol().contains("RUB") ) {
				path = KASE_SITE_CUR;
			} else {
				path = KASE_SITE;
			}

			if (path != null && !"".equals(path)) {
				try {
					// The symbol is appended raw to the prefix; a symbol with characters not
					// allowed in a URI raises URISyntaxException, which, like a browser failure,
					// is only printed.
					Desktop.getDesktop().browse(new URI(path + currentInstr.getSymbol()));
				} catch (IOException | URISyntaxException e) {
					e.printStackTrace();
				}
			}
		}
	}

	public void setWidth(int width) {
		// Sets the preferred width of the inner panel, not the outer infoPanel.
		instrInfoPanel.setPrefWidth(width);
	}

	@Override
	public Element serialize() {
		return null;
	}

	@Override
	public void deserialize(Element el) {

	}

	@Override
	public void onEvent(String eventName, Object data) {

	}

	public void setBundle(ResourceBundle bundle) {
		this.bundle = bundle;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Called by the FXML loader after field injection; fitting to width makes the content
		// follow the scroll pane's width. The resources argument is not kept; the bundle comes
		// only from setBundle.
		scrollPane.setFitToWidth(true);
	}

}
