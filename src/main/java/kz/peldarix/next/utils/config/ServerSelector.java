/*
 * Binds two JavaFX combo boxes: one picks production or test, the other lists the gateways of that
 * kind. The last kind and gateway name live in TerminalConfig under gw.last.isprod and
 * gw.last.name and restore the selection. Changing the kind refills the gateway list on the FX
 * thread. Choosing a gateway writes its comp id, host, port and SSL flag into the FIX client
 * config and stores its name. Labels come from the resource bundle, keyed by gateway name and by
 * prefixed market, connection and place values.
 */
package kz.peldarix.next.utils.config;

import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.util.StringConverter;

import kz.peldarix.next.TerminalConfig;
import kz.peldarix.next.TradeClient;
import kz.peldarix.next.utils.FixCfgPropertyHelper;

public final class ServerSelector {
    public static final String GW_PREFIX = "server.gw.";
    public static final String POINT_DELIMITER = ". ";
    private ResourceBundle RES_BUNDLE;
    private ComboBox<GwSettings> cbGateways;
    private ComboBox<String> cbGatewayType;
    private static final String GW_CONNECTION_PREFIX = "gw.net.";
    private static final String GW_MARKET_PREFIX = "gw.market.";
    private static final String GW_PLACE_PREFIX = "gw.place.";
    private static final String TRUE = "true";

    public ServerSelector(ResourceBundle RES_BUNDLE, ComboBox<GwSettings> cbGateways, ComboBox<String> cbGatewayType) {
        this.RES_BUNDLE = RES_BUNDLE;
        this.cbGateways = cbGateways;
        this.cbGatewayType = cbGatewayType;
    }

    public void configureGatewaysComboBox(List<GwSettings> gwsSettings) {
        // Renderer and converter are installed before the list is filled, so the first selection
        // is already shown with them.
        setGatewaysCbCustomRenderer();
        setGatewayCbCustomConverter();

        String gwType = TerminalConfig.getInstance().get("gw.last.isprod");
        String gwName = TerminalConfig.getInstance().get("gw.last.name");
        // Only the stored text "true" selects production gateways; any other value shows the test
        // ones.
        fillGatewaysComboBox(gwsSettings, gwType.equals(TRUE), gwName);

        cbGateways.valueProperty().addListener((observable, oldValue, newValue) -> {
            Platform.runLater(() -> {
                // A null value means nothing is selected, as after a refill with no matching name,
                // and is ignored so the stored name is kept.
                if (newValue == null)
                    return;
                updateFixClientConfig(newValue);
                TerminalConfig.getInstance().set("gw.last.name", newValue.getName());
                TerminalConfig.getInstance().store();
            });
        });
    }

    private void updateFixClientConfig(GwSettings setts) {
        // Loads the current file first, then overwrites these four keys and saves to the same
        // path.
        FixCfgPropertyHelper.getInstance().load(TradeClient.CONFIG_PATH);

        FixCfgPropertyHelper.getInstance().setProperty("TargetCompID", setts.getTargetComId());
        FixCfgPropertyHelper.getInstance().setProperty("SocketConnectHost", setts.getHost());
        FixCfgPropertyHelper.getInstance().setProperty("SocketConnectPort", setts.getPort());
        FixCfgPropertyHelper.getInstance().setProperty("SocketUseSSL", setts.isUseSsl() ? "Y" : "N");

        FixCfgPropertyHelper.getInstance().save(TradeClient.CONFIG_PATH);
    }

    public void configureGatewaysTypeComboBox(List<GwSettings> gwsSettings) {
        // The production label is always index 0 and the test label index 1.
        cbGatewayType.getItems().addAll(Arrays.asList(RES_BUNDLE.getString("server.gw.prod"), RES_BUNDLE.getString("server.gw.test")));

        // For example, a stored "true" gives type "prod", whose label sits at index 0.
        String type = TerminalConfig.getInstance().get("gw.last.isprod").equals(TRUE) ? "prod" : "test";

        int index;
        if (RES_BUNDLE.containsKey(GW_PREFIX + type)) {
            index = cbGatewayType.getItems().indexOf(RES_BUNDLE.getString(GW_PREFIX + type));
        } else {
            index = -1;
        }
        // An index of -1 leaves no type selected.
        cbGatewayType.getSelectionModel().select(index);

        cbGatewayType.valueProperty().addListener((observable, oldValue, newValue) -> {
            // Compares by label text; choosing the test label gives false, refills with
            // non-production gateways and sets "false".
            Boolean isProd = newValue.equals(RES_BUNDLE.getString("server.gw.prod"));
            fillGatewaysComboBox(gwsSettings, isProd, TerminalConfig.getInstance().get("gw.last.name"));
            TerminalConfig.getInstance().set("gw.last.isprod", isProd.toString());
        });
    }

    private void fillGatewaysComboBox(List<GwSettings> gwsSettings, boolean isProduction, String gwName) {
        // Runs later on the FX thread, so list changes happen there even when the caller is on
        // another thread.
        Platform.runLater(() -> {
            cbGateways.getItems().clear();
            cbGateways.getItems().addAll(gwsSettings.stream()
                    .filter(g -> g.isProd() == isProduction)
                    .collect(Collectors.toList()));
            //take gw for selection
            GwSettings opGwSet = findGwSettingByName(gwName);

            //choose gw
            int index;
            if (opGwSet != null) {
                index = cbGateways.getItems().indexOf(opGwSet);
            } else {
                index = -1;
            }
            cbGateways.getSelectionModel().select(index);
        });
    }

    private GwSettings findGwSettingByName(String gwName) {
        // Exact, case-sensitive match; with duplicate names only the first in list order is
        // returned.
        Optional<GwSettings> opGwSet = cbGateways.getItems().stream().filter(gw -> gw.getName().equals(gwName)).findFirst();

        return opGwSet.orElse(null);
    }

    private void setGatewaysCbCustomRenderer() {
        cbGateways.setButtonCell(new ListCell<GwSettings>() {
            @Override
            protected void updateItem(GwSettings gw, boolean empty) {
                super.updateItem(gw, empty);
                if (gw == null) {
                    setText("");
                    return;
                }
                String connectionText = RES_BUNDLE.getString("gw.net." + gw.getConnection());
                // A non-empty cell shows the translated name; an empty cell that still holds an
                // item shows the raw name. Market and place are left out, unlike the converter.
                if (!empty) {
                    setText(RES_BUNDLE.getString(gw.getName()) + POINT_DELIMITER + connectionText);
                } else {
                    setText(gw.getName() + POINT_DELIMITER + connectionText);
                }

            }
        });
    }

    private void setGatewayCbCustomConverter() {
        cbGateways.setConverter(new StringConverter<GwSettings>() {
            @Override
            public String toString(GwSettings gw) {
                return getTranslatedGatewayName(gw, RES_BUNDLE);
            }

            @Override
            public GwSettings fromString(String string) {
                // Looks up the text before the first ". " as a gateway name in the current list;
                // no match returns null.
                String gwName = string.split(POINT_DELIMITER)[0];
                return findGwSettingByName(gwName);
            }
        });
    }

    /**
     * Builds "name. market. connection. place" from four bundle lookups; for example market "spot"
     * reads key "gw.market.spot". A missing key throws MissingResourceException.
     */
    public static String getTranslatedGatewayName(GwSettings gw, ResourceBundle RES_BUNDLE) {
        if (gw == null) {
            return "";
        }
        return RES_BUNDLE.getString(gw.getName()) +
                POINT_DELIMITER + RES_BUNDLE.getString(GW_MARKET_PREFIX + gw.getMarket()) +
                POINT_DELIMITER + RES_BUNDLE.getString(GW_CONNECTION_PREFIX + gw.getConnection()) +
                POINT_DELIMITER + RES_BUNDLE.getString(GW_PLACE_PREFIX + gw.getPlace());
    }

    public static GwSettings getCurrentGwSettings() {
        String gwName = TerminalConfig.getInstance().get("gw.last.name");
        // Searches the full configured list rather than the combo box, so the current type filter
        // does not matter; returns null when no name matches.
        Optional<GwSettings> gw = TerminalConfig.getInstance()
                .getGwSettings()
                .stream()
                .filter(g -> g.getName().equals(gwName)).findFirst();

        if (gw.isPresent()) {
            return gw.get();
        } else {
            return null;
        }

    }
}
