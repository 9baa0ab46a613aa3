/*
 * Holds the terminal's process-wide settings: the properties file terminal.properties in the
 * working directory, a localized message bundle, gateway settings and a session-online flag. The
 * single instance is built when the class loads. Its constructor loads the file and parses the
 * gateway entries once. set changes values only in memory until store rewrites the whole file. The
 * instance tracks FIX login and logout in the static online flag, but only after addMeAsListener
 * has registered it on the client's bus. The order-confirmation and auto-close flags live only in
 * memory and are never written to the file.
 */
package kz.peldarix.next;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kz.peldarix.next.model.EventBus;
import kz.peldarix.next.utils.config.GwSettings;

public class TerminalConfig implements EventBus.Listener {

    public static final String MARKET_TYPE = "market.type";
    private Properties properties = new Properties();
    private List<GwSettings> gwSettings;

    /**
     * Resolved once at class load from the JVM's working directory.
     */
    private static final String PROPS_FILE_PATH = System.getProperty("user.dir") + "/terminal.properties";   //NON-NLS
    /**
     * This must stay below PROPS_FILE_PATH. That value is not a compile-time constant, so static
     * fields initialize in textual order and the constructor would otherwise receive null.
     */
    private static final TerminalConfig defaultProps = new TerminalConfig(PROPS_FILE_PATH);


    public static final String USER = "user";
    public static final String OPERATOR = "operator";
    public static final String EXIT_FORM = "show_exit_form";    //NON-NLS
    public static final String LAST_GW_NAME     = "gw.last.name"; //NON-NLS
    public static final String LAST_GW_IS_PROD  = "gw.last.isprod"; //NON-NLS
    public static final String BLOCKING_DELAY_GRANULARITY_MIN = "block.delay.granularity.min";
    public static final String DEBUG_LOGGING = "debug";

    public static boolean online;

    /**
     * Stays null until setServerTime is called.
     */
    private static Date serverTime;
    private ResourceBundle bundle;
    private boolean isNeedOrderConfirm;
    private boolean autoCloseOrderForm;


    private TerminalConfig(String fileName) {
        // The bundle always starts as ru_RU, whatever the JVM default locale is.
        bundle = ResourceBundle.getBundle("message", new Locale("ru", "RU"));
        // If the file is missing or unreadable, the stack trace is printed and properties stays
        // empty, so gwSettings becomes an empty list.
        loadProps(properties, fileName);
        gwSettings = loadGwSettings(properties);

    }

    public void addMeAsListener() {
        TradeClient.getInstance().getEventBus().addListener(this);
    }


    public String get(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public boolean isOperator() {
        // Only a value equal to "true", ignoring case, counts; a missing key or any other value
        // gives false.
        String isOperator = getInstance().get(OPERATOR);
        return (isOperator != null && "true".equalsIgnoreCase(isOperator));
    }

    public void set(String key, String value){
        properties.setProperty(key, value);
    }

    public void store(){
        store("");
    }

    /**
     * Writes every current property, not just the changed ones, and replaces the file; comments
     * becomes the header line.
     */
    public void store(String comments){
        saveProps(properties, PROPS_FILE_PATH, comments);
    }

    public static TerminalConfig getInstance() {
        return defaultProps;
    }

    public static void setServerTime(Date date) {
        serverTime = date;
    }

    public static Date getServerTime() {
        return serverTime;
    }

    public ResourceBundle getBundle(){
        return bundle;
    }

    public ResourceBundle changeBundle(String localStr) {
        // A null argument, or a language equal to the current bundle's language, returns the
        // current bundle unchanged.
        if (localStr == null)
            return bundle;

        if (bundle.getLocale().getLanguage().equalsIgnoreCase(localStr))
            return bundle;

        // Both parts of the locale come from the same string; for example "EN" gives Locale("en",
        // "EN").
        bundle = ResourceBundle.getBundle("message", new Locale(localStr.toLowerCase(), localStr.toUpperCase()));
        return bundle;
    }


    public static enum MarketType {
        FOREX, STOCK
    }

    public MarketType getMarketType() {
        String marketTypeStr = properties.getProperty(MARKET_TYPE, "forex");
        // A missing key gives "forex" and so FOREX, and "stock" becomes STOCK; any other value
        // makes valueOf throw IllegalArgumentException.
        return MarketType.valueOf(marketTypeStr.toUpperCase());
    }

    private static void loadProps(Properties properties, String fileName) {
        try {
            properties.load(new FileInputStream(fileName));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void saveProps(Properties properties, String fileName, String comments) {
        try {
            properties.store(new FileOutputStream(fileName), comments);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEvent(String eventName, Object data) {
        switch (eventName) {
            case "FIX_SESSION_EVENT":   //NON-NLS
                // Other session data, such as a password error, leaves online unchanged.
                if ("LOGGED_IN".equals(data)) {
                    online = true;
                } else if ("LOGGED_OUT".equals(data)) {
                    online = false;
                }
                break;
            default:
                break;
        }

    }

    public static boolean isOnline() {
        return online;
    }

    public boolean isShowExitForm() {
        String isShowExitForm = getInstance().get(EXIT_FORM);
        // A missing key counts as true, so the exit form is shown by default.
        return isShowExitForm == null || "true".equalsIgnoreCase(isShowExitForm); //default true
    }

    public void setShowExitForm(boolean isShowExitForm) {
        set(EXIT_FORM, String.valueOf(isShowExitForm));
        // Each toggle persists at once, rewriting the whole properties file.
        store();
    }

    public boolean isNeedOrderConfirm() {
        return isNeedOrderConfirm;
    }

    public void setNeedOrderConfirm(boolean isNeedOrderConfirm) {
        this.isNeedOrderConfirm = isNeedOrderConfirm;
    }

    public boolean autoCloseOrderForm() {
        return autoCloseOrderForm;
    }

    public void setAutoCloseOrderForm(boolean autoCloseOrderForm) {
        this.autoCloseOrderForm = autoCloseOrderForm;
    }

    public List<GwSettings> loadGwSettings(Properties properties) {
        List<GwSettings> gwSettings = new ArrayList<>();
        // matches() needs the whole key to match, and "." matches any character. So "gw.3" and
        // "gwx3" match, but "gw.10" does not, because the pattern allows only one digit.
        Pattern pat = Pattern.compile("gw.([0-9])"); //NON-NLS
        String data;
        String[] d;
        GwSettings gws;
        // This set has no defined order, so the list order need not follow the gateway digits.
        Set<String> names = properties.stringPropertyNames();

        for (String key : names) {
            Matcher mat = pat.matcher(key);
            if (mat.matches()) {
                data  = properties.getProperty(key);
                if (data == null) continue;
                // Fields are separated by "&"; for example, "a&b&c&d&e&f&g&h&i" gives 9 fields and
                // is accepted.
                d     = data.split("&");
                // entries with fewer than 9 fields (all GwSettings reads) are skipped
                if (d.length < 9) continue;
                // The whole split array is passed on; any fields beyond the ninth are kept in it.
                gws = new GwSettings(d);
                gwSettings.add(gws);
            }
        }

        return gwSettings;
    }

    /**
     * Returns the list parsed in the constructor; later set() calls on gw.N keys do not change it.
     */
    public List<GwSettings> getGwSettings() {
        return gwSettings;
    }

}
